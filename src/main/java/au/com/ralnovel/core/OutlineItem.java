package au.com.ralnovel.core;

/**
 * One entry of the document outline: its depth, its title and the zero-based page it goes to.
 */
public class OutlineItem {
    public final int level;
    public final String title;
    public final int page;

    public OutlineItem(int level, String title, int page) {
        this.level = level;
        this.title = title;
        this.page = page;
    }
}
