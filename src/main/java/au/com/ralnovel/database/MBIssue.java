/*
 * Plain holder with one public field for each column of the issue table, using the same names;
 * price is double, dates long, flags and statuses int.
 */
package au.com.ralnovel.database;

public class MBIssue {
    public String productId;
    public String dbStatus;
    public String issueTitle;

    public String issuePriceLocalized;

    public double issuePrice;
    public long issueDate;

    public String issueContentPath;

    public String displayName;
    public String issueDescription;
    public long modifiedOn;
    public int isPurchased;
    public int isFree;

    public int isPurchasing;
    public int downloadStatus;
    public int appStoreStatus;
    public int coverStatus;
}
