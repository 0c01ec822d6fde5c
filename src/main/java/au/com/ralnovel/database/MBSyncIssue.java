/*
 * Holds a subset of the issue columns, with issueDate and modifiedOn as int.
 */
package au.com.ralnovel.database;

public class MBSyncIssue {
    public String productId;
    public String dbStatus;
    public int issueDate;
    public String displayName;
    public String issueDescription;
    public int modifiedOn;
    public int isFree;

}
