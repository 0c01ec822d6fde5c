package au.com.ralnovel.database;

/**
 * Simple model that GridIssueView uses for the UI data of one issue.
 */
public class GridIssueInfo {
    public String productId;
    public String dbStatus;
    public String displayName;
    public String issueTitle;
    /**
     * 1 when the issue has been bought, 0 otherwise; GridIssueView tests it against both 1 and 0.
     */
    public int isPurchased;
    public int isPurchasing;
    public double issuePrice;
    public String issuePriceLocalized;
    public int downloadStatus;
    public long issueDate;
}
