/*
 * Stores issues in one SQLite table and exposes them through a ContentProvider at CONTENT_URI,
 * supporting query, insert, update, delete and getType. A UriMatcher tells the collection URI
 * ".../issues" apart from a numeric item URI ".../issues/21", and item operations restrict the
 * rows with a rowid condition combined with any caller selection. The nested SQLiteOpenHelper
 * creates the table the first time the database is opened, and all operations share the one helper
 * built in onCreate. Successful inserts and every update or delete notify the ContentResolver, and
 * query registers its cursor on the queried URI so observers of that URI hear about changes.
 */
package au.com.ralnovel.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class KioskProvider extends ContentProvider {

    public KioskProvider() {
    }

    // possible columns; the table has no _id column, so an item URI's id is its rowid
    public static final String KEY_ID = "rowid";
    /**
     * Column names used both in the CREATE TABLE statement below and by callers building
     * selections, projections and sort orders.
     */
    public static final String KEY_ISSUE_DATE = "issueDate";
    public static final String KEY_ISSUE_PRICE = "issuePrice";
    public static final String KEY_ISSUE_PRICE_LOCALIZED = "issuePriceLocalized";
    public static final String KEY_ISSUE_TITLE = "issueTitle";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_DB_STATUS = "dbStatus";
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_ISSUE_CONTENT_PATH = "issueContentPath";
    public static final String KEY_ISSUE_DESCRIPTION = "issueDescription";
    public static final String KEY_MODIFIED_ON = "modifiedOn";
    public static final String KEY_IS_PURCHASED = "isPurchased";
    public static final String KEY_IS_FREE = "isFree";
    public static final String KEY_IS_PURCHASING = "isPurchasing";
    public static final String KEY_DOWNLOAD_STATUS = "downloadStatus";
    public static final String KEY_APP_STORE_STATUS = "appStoreStatus";
    public static final String KEY_COVER_STATUS = "coverStatus";

    /**
     * Both CONTENT_URI and the UriMatcher patterns are built from this authority, so changing it
     * changes every URI the provider accepts.
     */
    public static final String AUTHORITY =
            "net.ralnovel.dartfordliving.kioskprovider";
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/issues");

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Passes the same name and version the one-argument helper constructor uses;
        // SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new KioskDatabaseHelper(context, KioskDatabaseHelper.DATABASE_NAME,
                null, KioskDatabaseHelper.DATABASE_VERSION);
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get the dir MIME type and numeric item URIs the item type; anything else
        // throws.
        switch (uriMatcher.match(uri)) {
            case ISSUES:
                return "vnd.android.cursor.dir/vnd.ralnovel.pdfpush.issue";
            case ISSUE_ID:
                return "vnd.android.cursor.item/vnd.ralnovel.pdfpush.issue";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(KioskDatabaseHelper.TABLE_NAME_ISSUE);

        int  uriType = uriMatcher.match(uri);
        // Any URI other than a single issue queries the whole table
        if (uriType == ISSUE_ID) {
            // For ".../issues/21" this adds rowid=21, and SQLiteQueryBuilder ANDs it with the
            // caller's selection, so only rows meeting both are returned.
            queryBuilder.appendWhere(KEY_ID + "="
                    + uri.getPathSegments().get(1));
        }

        if (TextUtils.isEmpty(sortOrder)) {
            // No sort-order specified so we use the default
            sortOrder = KioskProvider.KEY_ISSUE_DATE + " DESC";
        }

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Ties the cursor to the notifyChange calls made by insert, update and delete, so a
        // content observer on the cursor can learn when the rows change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
            // The URI argument is not matched, so every URI inserts into the issue table.
            // SQLiteDatabase.insert returns -1 on failure, for example a duplicate productId
            // (UNIQUE) or a missing issueDate or modifiedOn (NOT NULL).
            long id = dbHelper.getWritableDatabase().insert(KioskDatabaseHelper.TABLE_NAME_ISSUE, KioskDatabaseHelper.TABLE_NAME_ISSUE, values);
            // Row ids start at 1, so a positive id means a row was added.
            if (id > 0) {
                // Return a URI to the newly inserted row on success
                Uri _uri = ContentUris.withAppendedId(KioskProvider.CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        // On failure the caller gets null and no notification is sent.
        return null;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
            case ISSUES:
                // With a null selection SQLiteDatabase.delete removes every row in the table.
                rowsDeleted = sqlDB.delete(KioskDatabaseHelper.TABLE_NAME_ISSUE, selection, selectionArgs);
                break;
            case ISSUE_ID:
                // Path segments of ".../issues/21" are ["issues", "21"]; the "#" pattern
                // guarantees the second is all digits.
                String id = uri.getPathSegments().get(1);
                // With an id URI, the caller's selection is appended in brackets. For example,
                // ".../issues/21" with "isFree=1" gives "rowid=21 AND (isFree=1)".
                rowsDeleted = sqlDB.delete(KioskDatabaseHelper.TABLE_NAME_ISSUE, KioskProvider.KEY_ID + "=" + id +
                        (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifies even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        int rowsUpdated = 0;
        switch (uriMatcher.match(uri)) {
            case ISSUES:
                rowsUpdated = sqlDB.update(KioskDatabaseHelper.TABLE_NAME_ISSUE, values, selection, selectionArgs);
                break;
            case ISSUE_ID:
                String id = uri.getPathSegments().get(1);
                // Same rowid-plus-selection combination as delete, e.g. ".../issues/21" with
                // "isFree=1" updates only row 21 if it is free.
                rowsUpdated = sqlDB.update(KioskDatabaseHelper.TABLE_NAME_ISSUE, values,
                        KioskProvider.KEY_ID + "=" + id +
                        (!TextUtils.isEmpty(selection)
                            ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notifies even when no rows matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }



    // Resolves the URIs handled by this provider:
    // ".../issues" refers to all issues, ".../issues/21" to the issue with id = 21
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match codes returned by uriMatcher; getType, delete and update switch on them.
     */
    private static final int ISSUES = 1;
    private static final int ISSUE_ID = 2;
    static {
        uriMatcher.addURI(AUTHORITY, "issues", ISSUES);
        // "#" matches only a numeric segment, so ".../issues/abc" yields NO_MATCH and is rejected
        // by getType, delete and update.
        uriMatcher.addURI(AUTHORITY, "issues/#", ISSUE_ID);
    }

    /**
     * Created in onCreate and used by every query and write.
     */
    private KioskDatabaseHelper dbHelper;

    /**
     * A non-static inner class, so each instance needs an enclosing KioskProvider, as in onCreate.
     */
    public class KioskDatabaseHelper extends SQLiteOpenHelper {

        // Database version
        public static final int DATABASE_VERSION = 1;
        // Database filename
        public static final String DATABASE_NAME = "KioskActivity";
        // Database table
        public static final String TABLE_NAME_ISSUE = "issue";



        /**
         * Same as the four-argument constructor with the default file name, no cursor factory and
         * the current version.
         */
        public KioskDatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public KioskDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file does not exist yet. productId is unique and
            // required, so each product has at most one row; issueDate and modifiedOn must be
            // supplied, and the other columns fall back to their defaults (dbStatus 'added', flags
            // and statuses 0). Rows are addressed by the implicit rowid.
            db.execSQL("CREATE TABLE " +
                    TABLE_NAME_ISSUE +
                    "(" +
                    KEY_PRODUCT_ID + " TEXT UNIQUE NOT NULL," +
                    KEY_DB_STATUS + " TEXT DEFAULT 'added'," +
                    KEY_ISSUE_TITLE + " TEXT," +
                    KEY_DISPLAY_NAME + " TEXT DEFAULT ''," +
                    KEY_ISSUE_CONTENT_PATH + " TEXT," +
                    KEY_ISSUE_DESCRIPTION + " TEXT," +
                    KEY_ISSUE_PRICE_LOCALIZED + " TEXT," +
                    KEY_ISSUE_PRICE + " REAL," +
                    KEY_ISSUE_DATE + " INTEGER NOT NULL," +
                    KEY_MODIFIED_ON + " INTEGER NOT NULL," +
                    KEY_IS_PURCHASED + " INTEGER DEFAULT 0," +
                    KEY_IS_PURCHASING + " INTEGER DEFAULT 0," +
                    KEY_DOWNLOAD_STATUS + " INTEGER DEFAULT 0," +
                    KEY_APP_STORE_STATUS + " INTEGER DEFAULT 0," +
                    KEY_COVER_STATUS + " INTEGER DEFAULT 0," +
                    KEY_IS_FREE + " INTEGER DEFAULT 0" +
                           ")");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only one schema version exists, nothing to migrate
        }

    }
}
