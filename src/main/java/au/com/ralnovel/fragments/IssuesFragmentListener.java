/*
 * Per-issue grid actions, each keyed by product id, that IssuesFragment implements and its grid
 * clicks reach through mCallback.
 */
package au.com.ralnovel.fragments;

interface IssuesFragmentListener {
    void onClickIssue(String productId, String pdfTitle);

    void onBuyIssue(String productId);
    void onDownloadIssue(String productId);
    void onCancelDownloadIssue(String productId);
    void onDeleteDownloadedIssue(String productId);
    boolean onLongClickIssue(final String productId);
}
