package au.com.ralnovel.core;

/**
 * IssueManager stores the constant name, so renaming a constant leaves earlier saved states with a
 * name that no longer matches.
 */
public enum PageMode {
    /**
     * The entire page will appear on-screen.
     */
    WHOLE_PAGE,

    /**
     * The width of the page will match the screen width, regardless of device or orientation.
     * The screen width is considered to never be smaller than the page width. If this is the case
     * then the entire page is shown (same as {@link #WHOLE_PAGE} mode
     */
    FIT_WIDTH,

    /**
     * Shows pages 2 by 2 (a spread) - like two adjacent pages in an open book.
     * The width of the spread will match the width each page in {@link #FIT_WIDTH} mode.
     * If the width of the spread is narrower than the page width in {@link #FIT_WIDTH} mode, entire page is shown.
     */
    DOUBLE_PAGES
}
