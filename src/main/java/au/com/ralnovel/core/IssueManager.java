/*
 * Keeps one issue's reader state in a SharedPreferences file named by the uuid passed in: a set of
 * bookmarked page numbers, plus the last page and page mode. Bookmark edits read the stored set,
 * change a copy and write it back only when its size changed. loadState replays the saved state as
 * two local broadcasts, page mode first and then page number, which listeners must be registered
 * to receive.
 */
package au.com.ralnovel.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

public class IssueManager {

    public static final String BOOKMARKS_KEY = "bookmarks";
    public static final String PAGE_KEY = "page";
    public static final String PAGE_STATE = "pageMode";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    public IssueManager(String uuid, Context context) {
        mContext = context;
        // Each distinct uuid gets its own private preferences file, so bookmarks and saved state
        // never mix between uuids.
        mSharedPreferences = mContext.getSharedPreferences(uuid, Context.MODE_PRIVATE);
    }

    public Set<Integer> getBookmarks() {
        // Pages are stored as strings because preference sets hold only strings; Integer.valueOf
        // throws NumberFormatException on any non-numeric entry.
        Set<String> rawBookmarks = mSharedPreferences.getStringSet(BOOKMARKS_KEY, new HashSet<String>());
        Set<Integer> bookmarkSet = new HashSet<Integer>();
        for (String page : rawBookmarks) {
            bookmarkSet.add(Integer.valueOf(page));
        }
        return bookmarkSet;
    }

    public void removeBookmark(Integer page) {
        // A copy: the set that preferences return must not be changed, or the edit is not saved.
        Set<String> bookmarks = new HashSet<String>(mSharedPreferences.getStringSet(BOOKMARKS_KEY, new HashSet<String>()));
        int originalSize = bookmarks.size();
        // Removing a page that is not bookmarked leaves the size unchanged, so nothing is written.
        bookmarks.remove(String.valueOf(page));
        // save back only if changes were made
        if (originalSize != bookmarks.size()) {
            mSharedPreferences.edit().putStringSet(BOOKMARKS_KEY, bookmarks).apply();
        }
    }

    public void addBookmark(Integer page) {
        Set<String> bookmarks = new HashSet<String>(mSharedPreferences.getStringSet(BOOKMARKS_KEY, new HashSet<String>()));
        int originalSize = bookmarks.size();
        // Adding page 5 when 5 is already stored keeps the size, so no write happens.
        bookmarks.add(String.valueOf(page));
        // save back only if changes were made
        if (originalSize != bookmarks.size()) {
            mSharedPreferences.edit().putStringSet(BOOKMARKS_KEY, bookmarks).apply();
        }
    }

    public void saveState(int currentPage, PageMode pageMode) {
        // The page mode is stored by enum name, since PageMode does not override toString.
        mSharedPreferences.edit()
                .putInt(PAGE_KEY, currentPage)
                .putString(PAGE_STATE, pageMode.toString())
                .apply();
    }

    public void loadState() {
        String pageMode = mSharedPreferences.getString(PAGE_STATE, null);
        // -1 stands for no saved page; state is restored only when both the mode and a page of 0
        // or more were saved.
        int pageIndex = mSharedPreferences.getInt(PAGE_KEY, -1);

        // check if there is something to load
        if (pageMode != null && pageIndex > -1) {
            Intent intentPM = new Intent("CHANGE_PAGE_MODE_ACTION");
            intentPM.putExtra("PAGE_MODE", pageMode);

            Intent intentPN = new Intent("CHANGE_PAGE_NUMBER_ACTION");
            intentPN.putExtra("PAGE_NUMBER", pageIndex);

            // The page-mode broadcast is sent before the page-number broadcast.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentPM);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentPN);
        }
    }

}
