/*
 * Keeps one app-wide object that holds the kiosk's storage paths, server URLs, date formats and
 * preferences, reads and writes issue rows through KioskProvider's content URI, and drives Play
 * Billing. Issue JSON, from the server or from a bundled test file, goes through
 * contentValuesFromJSONIssue into ContentValues. addSyncData, upsertData or updateSyncData then
 * insert or update those values, matching existing rows by productId. The grid queries turn rows
 * back into GridIssueInfo lists, and small setters change one column on every row of a productId.
 * Each public billing call builds and connects the shared billingClient on first use, then runs
 * its action. Purchase results return through onPurchasesUpdated, which re-reads owned purchases,
 * marks in-app items purchased and shows or hides the subscription button.
 */
package au.com.ralnovel.pdfpush;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import au.com.ralnovel.database.GridIssueInfo;
import au.com.ralnovel.database.KioskProvider;
import au.com.ralnovel.utils.KioskConstants;
import au.com.ralnovel.utils.KioskSettings;
import au.com.ralnovel.utils.Utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase results from every BillingClient built here arrive in onPurchasesUpdated, because each
 * builder registers this instance as its listener.
 */
public class KioskSingleton implements PurchasesUpdatedListener {

	/**
	 * Keys in the default shared preferences; the UUID and the new-issue flag are both stored as
	 * strings.
	 */
	private static final String PREFS_INSTANCE_UUID = "instanceUUID";
	private static final String PREFS_LAST_CONNECTED = "lastConnected";
    private static final String PREFS_IS_ANY_NEW_ISSUE = "isAnyNewIssue";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static KioskSingleton kioskSingleton = null;
	public Context applicationContext;
	public String packageName;
	public String bundleVersion; //set from app manifest
	/**
	 * Root of app-private storage; kioskDir and its two subdirectories are derived from it in the
	 * constructor.
	 */
	public String appDataDir;
	public String kioskDir; //parent of covers/ and issues/
	public String coversDir; //covers/ dir
	public String issuesDir; //issues/ dir
	public KioskSettings settings;
    /**
     * df uses the device time zone, while the two ISO formats below are fixed to UTC.
     * SimpleDateFormat keeps internal state while parsing, so these shared instances are not meant
     * for concurrent use from several threads.
     */
    public DateFormat df;
	public DateFormat dfISODate;
	public DateFormat dfISODateZ;
    /**
     * Toolbar layout assigned from outside; setSubscriptionButton looks up the subscription button
     * in it and skips the view change while it is null.
     */
    public RelativeLayout toolbarFragment = null;
	/**
	 * Shared by all billing calls; built on first need and set back to null when the service
	 * disconnects, so the next call reconnects.
	 */
	private BillingClient billingClient = null;
	/**
	 * Mirrors the last value passed to setSubscriptionButton.
	 */
	public boolean isSubscribed = false;

	/**
	 * Order matters: the directory strings must be set before createFileStructure reads them.
	 */
	private KioskSingleton(Context _applicationContext){
		applicationContext = _applicationContext;
		packageName = applicationContext.getPackageName();
		bundleVersion  = getBundleVersion();
		appDataDir = applicationContext.getApplicationInfo().dataDir;
		kioskDir = appDataDir + "/kiosk";
		coversDir = kioskDir + "/covers";
		issuesDir = kioskDir + "/issues";
		createFileStructure();
		settings = new KioskSettings();
		
		df = new SimpleDateFormat("yyyy/MM/dd");
		// Parses ISO timestamps after their Z is removed, reading them as UTC; getLatestIssueDate
		// formats with it and appends Z again.
		dfISODate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		dfISODate.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Accepts a numeric offset such as +0000; Locale.US keeps digits and symbols independent
		// of the device locale.
		dfISODateZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		dfISODateZ.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * synchronized so two threads calling at once cannot build two instances; the instance is
	 * built from MyApplication.getContext() on the first call.
	 */
	public static synchronized KioskSingleton getInstance() {
		if ( kioskSingleton==null ) {
			kioskSingleton = new KioskSingleton( MyApplication.getContext() );
		} 
		return kioskSingleton;
	}
	
	/**
	 * Creates covers/ and issues/ only in the same call that creates kiosk/; if kiosk/ already
	 * exists, missing subdirectories are not made here. mkdir does not create parents, so
	 * appDataDir must already exist.
	 */
	private void createFileStructure() {
		File kioskDirFile = new File(kioskDir);
		if (!kioskDirFile.exists()) { // doesn't exist
			if (kioskDirFile.mkdir()) { //create subdirs
				File coversDirFile = new File(coversDir);
				coversDirFile.mkdir();
				File bookcontainerDirFile = new File(issuesDir);
				bookcontainerDirFile.mkdir();
			} 
		}	
	}
	
	/**
	 * Returns the manifest versionName, or an empty string when the package lookup fails.
	 */
	private String getBundleVersion() {
		String versionName = "";
		try {
			versionName = applicationContext.getPackageManager().getPackageInfo( applicationContext.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("versionName", e.getLocalizedMessage() );
		}
		return versionName;
	}
	
	/**
	 * Each endpoint is settings.hostURL with a fixed path appended, so a changed hostURL applies
	 * on the next call; hostURL is expected without a trailing slash.
	 */
	public String getUrlRegisterInstance() {
		return settings.hostURL + "/registerInstance";
	}
	
	public String getUrlRegisterPNToken() {
		return settings.hostURL + "/registerPNToken";
	}

	public String getUrlLatestIssues() {
		return settings.hostURL + "/latestIssues";
	}
	
	public String getUrlSubscriptions() {
		return settings.hostURL + "/subscriptions";
	}
	
	public String getUrlUriForIssueDownload() {
		return settings.hostURL + "/uriForIssueDownload";
	}
	
	public String getUrlVerifyReceipt() {
		return settings.hostURL + "/verifyReceipt";
	}
	
	public String getUrlCovers() {
		return settings.hostURL + "/covers";
	}
	
	/**
	 * Cover files sit directly under covers/ as identifier plus .jpg, so identifiers must be valid
	 * file names.
	 */
	public String filePathForCover(String issueCoverIdentifier) {
		return coversDir + "/" + issueCoverIdentifier +".jpg";
	}
	
	/**
	 * The extracted folder and the zip from pathForIssueZipFile share the issues/<productId> stem
	 * and sit side by side.
	 */
	public String pathToIssueFolder(String productId ) {
		return issuesDir + "/" + productId;
	}
	
	public String pathForIssueZipFile( String productId ) {
		return issuesDir + "/" + productId + ".zip";
	}
	
	/**
	 * Registered means any UUID string has been saved, including an empty one; the value itself is
	 * not checked.
	 */
	public boolean isRegisteredInstance() {
		boolean returnVal = false;
		String savedUUID = getInstanceUUID();
		if ( savedUUID != null ) {
			returnVal = true;
		}
		return returnVal;
	}
	
	public String getInstanceUUID() {
		return  PreferenceManager.getDefaultSharedPreferences( applicationContext ).getString( PREFS_INSTANCE_UUID, null  );
	}
	
	/**
	 * Random type 4 UUID; nothing is stored until saveRegisteredInstance is called with it.
	 */
	public static String createInstanceUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * commit writes synchronously, so isRegisteredInstance sees the value as soon as this returns.
	 */
	public void saveRegisteredInstance(String instanceUUID) {
		PreferenceManager.getDefaultSharedPreferences( applicationContext ).edit().putString( PREFS_INSTANCE_UUID, instanceUUID ).commit();
	}

    /**
     * On first call the flag is stored as YES; the stored value is never read back, and the method
     * returns true in both paths.
     */
    public boolean isAnyNewIssueFlag(){
        Log.d("kioskdev", "isAnyNewIssueFlag");
        String savedFlag = PreferenceManager.getDefaultSharedPreferences( applicationContext ).getString( PREFS_IS_ANY_NEW_ISSUE, null  );
        if (savedFlag == null){
            PreferenceManager.getDefaultSharedPreferences( applicationContext ).edit().putString( PREFS_IS_ANY_NEW_ISSUE, "YES" ).commit();
            return true;
        }

        return true;
    }

    /**
     * Stores whatever string is given; isAnyNewIssueFlag only tests whether any value exists.
     */
    public void saveIsAnyNewIssueFlag(String isNew){
        Log.d("kioskdev", "saveIsAnyNewIssueFlag");
        PreferenceManager.getDefaultSharedPreferences( applicationContext ).edit().putString( PREFS_IS_ANY_NEW_ISSUE, isNew ).commit();
    }


	/**
	 * Seeds the table from the bundled test JSON through addSyncData, which does no productId
	 * lookup of its own, unlike upsertData.
	 */
	public void populateDatabase() {
        Log.d("kioskdev", "populateDatabase");
		JSONArray seedData = readTestDataJSONArray();
		Log.d("seed data", seedData.toString() );
		addSyncData(seedData );
	}

	/**
	 * Loads res/raw/testdata.json through the class loader rather than Android resources, copies
	 * it as UTF-8 text in 1024-char chunks and returns its newIssues array. A read error leaves
	 * partial text; a parse error or a missing key returns null.
	 */
	private JSONArray readTestDataJSONArray() {
        Log.d("kioskdev", "readTestDataJSONArray");
		ClassLoader cl = applicationContext.getClassLoader();
		InputStream inputStream = cl.getResourceAsStream("res/raw/testdata.json");

		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader( new InputStreamReader(inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.d("readTestDataJSONArray", e.getLocalizedMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.d("readTestDataJSONArray", e.getLocalizedMessage());
			}
		}
		String jsonString = writer.toString();
		JSONArray jsonArray = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			jsonArray = jsonObject.getJSONArray("newIssues");
		} catch (JSONException e) {
			Log.d("readTestDataJSONArray", e.getLocalizedMessage());
		}
		return jsonArray;
	}

    /**
     * Lists every row whose dbStatus is not DB_STATUS_DELETED, newest issueDate first. Numeric
     * columns are read as strings and parsed, so each row needs non-null issueDate, isPurchased,
     * isPurchasing and downloadStatus.
     */
    public List<GridIssueInfo> getAllGridIssueInfos() {
        Log.d("kioskdev", "getAllGridIssueInfos");
        final List<GridIssueInfo> list = new ArrayList<GridIssueInfo>();
        ContentResolver cr = applicationContext.getContentResolver();
        // rowid is aliased to _id, the column name Android cursor adapters expect.
        String[] projection = new String[]{"rowid _id", "productId","dbStatus","issueTitle","displayName","issueDate","isPurchased","isPurchasing","downloadStatus","issuePrice" };
        String where = "dbStatus" + "!=?";
        String[] selectionArgs = new String[]{ KioskConstants.DB_STATUS_DELETED };
        String sortOrder = "issueDate DESC";
        Cursor cursor = cr.query( KioskProvider.CONTENT_URI, projection, where, selectionArgs, sortOrder);
        if(cursor != null) {
            int columnIndexProductId = cursor.getColumnIndex("productId");
            int columnIndexDBStatus = cursor.getColumnIndex("dbStatus");
            int columnIndexIssueTitle= cursor.getColumnIndex("issueTitle");
            int columnIndexDisplayName = cursor.getColumnIndex("displayName");
            int columnIndexIssueDate = cursor.getColumnIndex("issueDate");
            int columnIndexIsPurchased = cursor.getColumnIndex("isPurchased");
            int columnIndexIsPurchasing = cursor.getColumnIndex("isPurchasing");
            int columnIndexDownloadStatus = cursor.getColumnIndex("downloadStatus");
            while (cursor.moveToNext()) {
                GridIssueInfo issueInfo = new GridIssueInfo();
                issueInfo.productId = cursor.getString( columnIndexProductId );
				issueInfo.dbStatus = cursor.getString( columnIndexDBStatus );
				issueInfo.issueTitle = cursor.getString( columnIndexIssueTitle );
                issueInfo.displayName = cursor.getString( columnIndexDisplayName );
                // issueDate holds epoch milliseconds, as written by contentValuesFromJSONIssue.
                issueInfo.issueDate = Long.parseLong( cursor.getString( columnIndexIssueDate ) );
                issueInfo.isPurchased = Integer.parseInt( cursor.getString( columnIndexIsPurchased ) );
                issueInfo.isPurchasing = Integer.parseInt( cursor.getString( columnIndexIsPurchasing ) );
                issueInfo.downloadStatus = Integer.parseInt( cursor.getString( columnIndexDownloadStatus ) );
                list.add( issueInfo );
            }
            cursor.close();
        }
        Log.d("kioskdev", "getAllGridIssueInfos count: " + list.size() );
        return list;
    }

	/**
	 * Lists only rows whose downloadStatus equals DOWNLOAD_STATUS_COMPLETED, whatever their
	 * dbStatus, newest first.
	 */
	public List<GridIssueInfo> getDownloadedGridIssueInfos() {
		final List<GridIssueInfo> list = new ArrayList<GridIssueInfo>();
		ContentResolver cr = applicationContext.getContentResolver();
		String[] projection = new String[]{"rowid _id", "productId","dbStatus","issueTitle","displayName","issueDate","isPurchased","isPurchasing","downloadStatus","issuePrice" };
		String where = "downloadStatus=?";
		String[] selectionArgs = new String[]{Integer.toString(KioskConstants.DOWNLOAD_STATUS_COMPLETED)};
		Log.d("kioskdev-db", "getDownloadedGridIssueInfos: " + where);
		final String sortOrder = "issueDate DESC";
		Cursor cursor = cr.query( KioskProvider.CONTENT_URI, projection, where, selectionArgs, sortOrder);
		if(cursor != null) {
			int columnIndexProductId = cursor.getColumnIndex("productId");
			int columnIndexDBStatus = cursor.getColumnIndex("dbStatus");
			int columnIndexIssueTitle= cursor.getColumnIndex("issueTitle");
			int columnIndexDisplayName = cursor.getColumnIndex("displayName");
			int columnIndexIssueDate = cursor.getColumnIndex("issueDate");
			int columnIndexIsPurchasing = cursor.getColumnIndex("isPurchasing");
			int columnIndexDownloadStatus = cursor.getColumnIndex("downloadStatus");
			final int columnIndexIssuePrice = cursor.getColumnIndex("issuePrice");
			while (cursor.moveToNext()) {
				final GridIssueInfo issueInfo = new GridIssueInfo();
				issueInfo.productId = cursor.getString( columnIndexProductId );
				issueInfo.dbStatus = cursor.getString( columnIndexDBStatus );
				issueInfo.issueTitle = cursor.getString( columnIndexIssueTitle );
				issueInfo.displayName = cursor.getString( columnIndexDisplayName );
				issueInfo.issueDate = Long.parseLong( cursor.getString( columnIndexIssueDate ) );
				// isPurchased is fixed at 1 for these rows instead of being read from the cursor.
				issueInfo.isPurchased = 1;
				issueInfo.isPurchasing = Integer.parseInt( cursor.getString( columnIndexIsPurchasing ) );
				issueInfo.downloadStatus = Integer.parseInt( cursor.getString( columnIndexDownloadStatus ) );
				//stored as float
				issueInfo.issuePrice = cursor.getFloat( columnIndexIssuePrice );

				list.add( issueInfo );
			}
			cursor.close();
		}
		Log.d("kioskdev-db", "getDownloadedGridIssueInfos Len: " + list.size() );
		return list;
	}
	

	/**
	 * Only read here; no method in this class writes PREFS_LAST_CONNECTED, so it stays null until
	 * written elsewhere.
	 */
	public String getLastConnected() {
		return  PreferenceManager.getDefaultSharedPreferences( applicationContext ).getString( PREFS_LAST_CONNECTED, null  );
	}

    /**
     * Selects productIds of non-deleted rows whose issueContentPath is null; coverStatus is not
     * consulted and no sort order is given.
     */
    public ArrayList<String> getIssueIdsMissingCovers() {
        Log.d("kioskdev", "getIssueIdsMissingCovers");
        ArrayList<String> arrayList = new ArrayList<String>();
        ContentResolver cr = applicationContext.getContentResolver();
        String[] projection = new String[]{ "productId" };
        String where = "dbStatus" + "!=?  AND issueContentPath IS NULL";
        String[] selectionArgs = new String[]{ KioskConstants.DB_STATUS_DELETED };
        String sortOrder = null;
        Cursor cursor = cr.query( KioskProvider.CONTENT_URI, projection, where, selectionArgs, sortOrder);
        if(cursor != null) {
            int columnIndexProductId = cursor.getColumnIndex("productId");
            String productId = "";
            while (cursor.moveToNext()) {
                productId = cursor.getString( columnIndexProductId );
                arrayList.add( productId );
            }
            cursor.close();
        }
        return arrayList;
    }

    //Return all ids in an array list
    public ArrayList<String> getMissingCoverIds() {
        // Returns productIds of non-deleted rows whose coverStatus equals COVER_STATUS_NO. The
        // constant is joined into the SQL text while the deleted status is bound as an argument,
        // and column 1 is productId because column 0 is the _id alias.
        Log.d("kioskdev", "getMissingCoverIds");
        ArrayList<String> arrayList = new ArrayList<String>();
        ContentResolver cr = applicationContext.getContentResolver();
        Cursor cursor = cr.query(KioskProvider.CONTENT_URI,
                new String[]{"rowid _id","productId"},
                "coverStatus = " +
                KioskConstants.COVER_STATUS_NO +
                " AND dbStatus != ?",
                new String[]{KioskConstants.DB_STATUS_DELETED}, null);
        if ( cursor != null ) {
            while( cursor.moveToNext() ) {
                arrayList.add( cursor.getString(1) );
            }
            cursor.close();
        }
        return arrayList;
    }

	// Logs the latest issue date in millis; always returns 0
	public long getLatestIssueDateMillis_() {
		// The LIMIT travels in the sort-order argument, so the query yields at most one row, the
		// newest non-deleted issue; its date is only logged.
		ContentResolver cr = applicationContext.getContentResolver();
		long latestDate = 0;
		Cursor cursor = cr.query(KioskProvider.CONTENT_URI,
				new String[]{"rowid _id", "issueDate"},
				"dbStatus != ?",
				new String[]{KioskConstants.DB_STATUS_DELETED}, "issueDate DESC LIMIT 1");
		if ( cursor != null ) {
			if( cursor.moveToNext() ) {
				latestDate = cursor.getLong(1);
			}
			cursor.close();
		}
		Log.d("kioskdev", "getLatestIssueDateMillis: " + latestDate);
		return 0;
	}

	/**
	 * With getLatestIssueDateMillis_ yielding 0, this formats the epoch instant in UTC with a
	 * literal Z appended.
	 */
	public String getLatestIssueDate() {
        long issueLong = getLatestIssueDateMillis_();
        return dfISODate.format(new Date(issueLong)) + "Z";
	}

	/**
	 * Builds one ContentValues per JSON issue in array order and hands them all to the provider in
	 * a single bulkInsert, returning the count the provider reports. No stored row is looked up
	 * first.
	 */
	public int addSyncData(JSONArray array) {
        Log.d("kioskdev", "addSyncData");
		int totalInsertCount = 0;
		ContentValues[] bulkToInsert;
		bulkToInsert = new ContentValues[ array.length() ];
		JSONObject jsonObject = null;
		// A bad issue is logged and skipped; the issues after it are still read.
		for( int ix=0; ix<array.length(); ix++ ) {
			try {
				jsonObject = array.getJSONObject( ix );
				ContentValues values = contentValuesFromJSONIssue( jsonObject );
				bulkToInsert[ix] = values;
			} catch ( JSONException e ) {
				Log.d( "addSyncData",  e.getLocalizedMessage() );
			} catch (ParseException e) {
				Log.d( "addSyncData",  e.getLocalizedMessage() );
			}
		}
		Log.d("kioskdev-download", "addSyncData: " + bulkToInsert.length );
		totalInsertCount = applicationContext.getContentResolver().bulkInsert( KioskProvider.CONTENT_URI, bulkToInsert );
		Log.d("kioskdev-download", "addSyncData inserted: " + totalInsertCount);
		return totalInsertCount;
	}

	/**
	 * Splits the batch by productId: issues with no stored row are collected for one bulkInsert,
	 * and the rest update their matched row one at a time by rowid. All JSON is converted before
	 * any write, so a malformed issue or bad date anywhere returns 0 and writes nothing. The
	 * result adds both counts, so 2 updates and 3 inserts give 5.
	 */
	public int upsertData(JSONArray jsonArray) {
        Log.d("kioskdev", "upsertData");
		int upsertCount = 0, insertCount = 0;
		try {
			ArrayList<String> updateIds = new ArrayList<String>();
			ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
			ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
			long id = 0;
			for(int x=0;x<jsonArray.length(); x++){
				JSONObject jobject = jsonArray.getJSONObject(x);
				//Each data JSONObjects to compare to exist record
				id = isExistedIssueWithProductId(jobject.getString("productId"));
				if (id<=0) {
					//insert_it
					insertList.add(contentValuesFromJSONIssue(jobject));
				} else {
					//tag_id is existed, update it
					updateIds.add(Long.toString(id));
					updateList.add(contentValuesFromJSONIssue(jobject));
				}
			}
			// updateIds and updateList are filled together, so index j in one matches index j in
			// the other.
			if (updateList.size() > 0) {
				ContentResolver cr = applicationContext.getContentResolver();
				int listSize = updateIds.size();
				for (int j = 0; j < listSize; j++) {
					upsertCount += cr.update(KioskProvider.CONTENT_URI, updateList.get(j), "rowid = ?", new String[]{updateIds.get(j)});
				}
			}
			if (insertList.size() > 0) {
				ContentResolver cr = applicationContext.getContentResolver();
				int listSize = insertList.size();
				ContentValues[] bulkToInsert;
				bulkToInsert = new ContentValues[listSize ];
				for (int j=0; j<listSize; j++) {
					bulkToInsert[j] = insertList.get(j);
				}
				insertCount = cr.bulkInsert(KioskProvider.CONTENT_URI, bulkToInsert);
			}
			Log.d("kioskdev-db", "upsertData Inserted: " + insertCount + " updated: " + upsertCount);
		} catch ( JSONException e ) {
			Log.d( "upsertData",  e.getLocalizedMessage() );
			return 0;
		} catch (ParseException e) {
			Log.d( "upsertData",  e.getLocalizedMessage() );
			return 0;
		}
		return upsertCount + insertCount;
	}

	/**
	 * Same flow as upsertData, except that an issue with no stored row is inserted only when its
	 * dbStatus is exactly updated; other new issues are dropped. Stored rows are updated whatever
	 * the incoming dbStatus, so a deleted status reaches the table and hides the row from the grid
	 * queries.
	 */
	public int updateSyncData(JSONArray array) {
        Log.d("kioskdev", "updateSyncData");
		int totalCount = 0;
		try {
			ArrayList<String> updateIds = new ArrayList<String>();
			ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
			ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
			long id = 0;
			for(int x=0;x<array.length(); x++) {
				JSONObject jobject = array.getJSONObject(x);
				id = isExistedIssueWithProductId(jobject.getString("productId"));
				if (id<=0) {
					// getString throws when dbStatus is missing, which aborts the whole batch with
					// 0.
					if (jobject.getString("dbStatus").equals("updated")) {
							//insert_it - only new issues marked as updated
							insertList.add(contentValuesFromJSONIssue(jobject));
					}
				} else {
					//tag_id is existed, update it
					updateIds.add(Long.toString(id));
					updateList.add(contentValuesFromJSONIssue(jobject));
				}
			}
			if (updateList.size() > 0) {
				ContentResolver cr = applicationContext.getContentResolver();
				int listSize = updateIds.size();
				for (int j = 0; j < listSize; j++) {
					totalCount += cr.update(KioskProvider.CONTENT_URI, updateList.get(j), "rowid = ?", new String[]{updateIds.get(j)});
				}
			}
			if (insertList.size() > 0) {
				ContentResolver cr = applicationContext.getContentResolver();
				int listSize = insertList.size();
				ContentValues[] bulkToInsert;
				bulkToInsert = new ContentValues[listSize ];
				for (int j=0; j<listSize; j++) {
					bulkToInsert[j] = insertList.get(j);
				}
				totalCount += cr.bulkInsert(KioskProvider.CONTENT_URI, bulkToInsert);
			}
		} catch ( JSONException e ) {
			Log.d( "updateSyncData",  e.getLocalizedMessage() );
			return 0;
		} catch (ParseException e) {
			Log.d( "updateSyncData",  e.getLocalizedMessage() );
			return 0;
		}
		return totalCount;
	}

	/**
	 * Returns the rowid of the newest row with this productId, or 0 when none exists; callers
	 * treat any value at or below 0 as absent. The finally block closes the cursor even on the
	 * early return.
	 */
	public long isExistedIssueWithProductId( String productId ) {
        Log.d("kioskdev", "isExistedIssueWithProductId: " + productId);
		Cursor c = applicationContext.getContentResolver() .query(KioskProvider.CONTENT_URI,
				new String[]{"rowid _id"},
				"productId = ?",
				new String[]{productId},
				"issueDate DESC LIMIT 1");
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			} else {
				return 0;
			}
		} finally {
			c.close();
		}
	}
	
	/*
	{
		"modifiedOn"	// ISO date
		"dbStatus"		//
		"productId"		// Key
		"displayName"	//
		"description"	//
		"issueDate"		// ISO date
		"issuePrice"	//
		"isFree"		// isPurchased is set to the same value
	}
	*/
	private ContentValues contentValuesFromJSONIssue( JSONObject jObj ) throws JSONException, ParseException {
        // Reads each key with getString or getBoolean, so a missing modifiedOn, dbStatus,
        // productId, displayName, description, issueDate or isFree throws JSONException; only
        // issuePrice may be absent or null.
        Log.d("kioskdev", "contentValuesFromJSONIssue" + jObj.toString());
		ContentValues values = new ContentValues();
		
		// replaceAll removes every Z, not only a trailing one, so dfISODate can parse the rest as
		// UTC milliseconds. A timestamp without fractional seconds does not match the .SSS pattern
		// and throws ParseException.
		String str_modifiedOn = jObj.getString("modifiedOn").replaceAll("Z", "");

		long long_modifiedOn = dfISODate.parse( str_modifiedOn ).getTime();
		values.put( "modifiedOn", long_modifiedOn );
		
		values.put( "dbStatus", jObj.getString("dbStatus") );
		
		values.put( "productId", jObj.getString("productId") );
		values.put( "displayName", jObj.getString("displayName") );
		values.put( "issueDescription", jObj.getString("description") );
		
		String str_issueDate = jObj.getString("issueDate").replaceAll("Z", "");
		long long_issueDate = dfISODate.parse( str_issueDate ).getTime();
		values.put( "issueDate", long_issueDate );
		
		// isPurchased starts equal to isFree, so free issues appear owned and paid ones start
		// unowned until a purchase marks them.
		int isFree_Int = jObj.getBoolean("isFree") ? 1 : 0;
		values.put( "isFree", isFree_Int );
		values.put( "isPurchased", isFree_Int );
		// A null, missing or empty issuePrice becomes 0; otherwise the text is parsed, so 4.99 is
		// stored as 4.99f. Non-numeric text throws NumberFormatException, which neither this
		// method nor its callers catch.
		String price = "0";//set a default price tag
		if (!jObj.isNull("issuePrice")) {
			price = jObj.getString("issuePrice");
			if(price == null || price.isEmpty()){
				price = "0";
			}
		}
		Log.d("kioskdev-db", "Price " + price);
		values.put( "issuePrice", Float.parseFloat(price) );
		return values;
	}
	
	/**
	 * Sets isPurchased on every row sharing the productId and returns how many rows changed.
	 * _queryPurchase calls it with 1 for each owned in-app SKU, using the SKU as the productId.
	 */
	public int _updateIsPurchase( String productId, int val ) {
        Log.d("kioskdev", "updateIsPurchase");
		ContentResolver cr = applicationContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put( "isPurchased", val );
		String where = "productId = ?";
		String[] selectionArgs = new String[]{ productId };
		int rowsUpdated = cr.update( KioskProvider.CONTENT_URI, values, where, selectionArgs );
		return rowsUpdated;
	}

	/**
	 * Stores the value as text, while contentValuesFromJSONIssue stores a float;
	 * getDownloadedGridIssueInfos reads the column back with getFloat.
	 */
	public int updateInAppPrice( String productId, String val ) {
		Log.d("kioskdev", "updatePrice sku:" + productId + " :" + val);
		ContentResolver cr = applicationContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put( "issuePrice", val );
		String where = "productId = ?";
		String[] selectionArgs = new String[]{ productId };
		int rowsUpdated = cr.update( KioskProvider.CONTENT_URI, values, where, selectionArgs );
		return rowsUpdated;
	}

	/**
	 * This and the next two setters change one column on every row matching productId and return
	 * the count, which is 0 when the id is unknown.
	 */
	public int updateIsPurchasing( String productId, int val ) {
        Log.d("kioskdev", "updateIsPurchasing");
		ContentResolver cr = applicationContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put( "isPurchasing", val );
		String where = "productId = ?";
		String[] selectionArgs = new String[]{ productId };
		int rowsUpdated = cr.update( KioskProvider.CONTENT_URI, values, where, selectionArgs );
		return rowsUpdated;
	}


	public int updateDownloadStatus( String productId, int val ) {
        Log.d("kioskdev", "updateDownloadStatus");
		ContentResolver cr = applicationContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put( "downloadStatus", val );
		String where = "productId = ?";
		String[] selectionArgs = new String[]{ productId };
		int rowsUpdated = cr.update( KioskProvider.CONTENT_URI, values, where, selectionArgs );
		return rowsUpdated;
	}
	
	public int updateCoverStatus(String productId, int val) {
        Log.d("kioskdev", "updateCoverStatus");
		ContentResolver cr = applicationContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put( "coverStatus", val );
		String where = "productId = ?";
		String[] selectionArgs = new String[]{ productId };
		int rowsUpdated = cr.update( KioskProvider.CONTENT_URI, values, where, selectionArgs );
		return rowsUpdated;
	}
	
	/**
	 * True while at least one row is in DOWNLOAD_STATUS_DOWNLOADING, whatever its dbStatus.
	 */
	public boolean isAnyPendingDownload() {
        Log.d("kioskdev", "isAnyPendingDownload");
		ContentResolver cr = applicationContext.getContentResolver();
		Cursor c = cr.query(KioskProvider.CONTENT_URI, new String[]{"rowid _id"}, "downloadStatus = ?", new String[]{Integer.toString(KioskConstants.DOWNLOAD_STATUS_DOWNLOADING)}, null );
		try {
			return c.getCount()>0;
		} finally {
			c.close();
		}
	}
	

	/**
	 * Resets the status first and deletes the issues/<productId> folder only when exactly one row
	 * changed, so an unknown id or duplicated rows leave the files in place and return false. The
	 * zip at pathForIssueZipFile is not touched.
	 */
	public boolean removeDownloadedContent( String productId ) {
        Log.d("kioskdev", "removeDownloadedContent");
		boolean ok = false;
		int rows = updateDownloadStatus(productId, KioskConstants.DOWNLOAD_STATUS_NOT_STARTED );
		if (rows==1) {
			String fullPath = pathToIssueFolder( productId );
			File dirFile = new File(fullPath);
			Utils.deleteRecursively(dirFile);
			ok=true;
		} 
		return ok;
	}

	/**
	 * Receives results that arrive asynchronously: onSkuData from getInappPrices and
	 * onPurchaseData from queryPurchase.
	 */
	public interface IBillingListener {
		void onSkuData(List<SkuDetails> data);
		void onPurchaseData(List<Purchase> data);
	}

	/**
	 * Called by the billing library after a purchase flow. Each purchase reaches handlePurchase
	 * only on an OK response with a non-null list; whatever the response, owned purchases are then
	 * re-read, which updates the table and the subscription button without any callback.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		Log.d("kioskdev-bill", "onPurchasesUpdated:" + billingResult.getResponseCode());
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Log.d("kioskdev-paid", "Item already owned:" + billingResult.getDebugMessage());
		}
		_queryPurchase(null, null);
	}
	private void handlePurchase(Purchase purchase) {
	}

	/**
	 * Each SKU becomes a menu item whose id and order equal its list index, so the click handler
	 * maps the item back to the same SkuDetails.
	 */
	private void displaySubscribeOptions(final List<SkuDetails> _skuDetailsList, View _view, Activity _activity){
        PopupMenu popupMenu = new PopupMenu((Context) applicationContext, _view);
        SkuDetails tmp;
        String sku, price;
        //Loop through the SKU and set the menu Price + SKU
        for (int i=0; i<_skuDetailsList.size(); i++){
            tmp = _skuDetailsList.get(i);
            sku = tmp.getSku();
            price = tmp.getPrice();
            Log.d("kioskdev-billing", sku + ":" + price);
            popupMenu.getMenu().add(0, i, i, sku + ":" + price);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                Log.d("kioskdev-subs", "Selected" + id);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(_skuDetailsList.get(id))
                        .build();
                // Launching the flow needs an Activity, although the popup itself is built on the
                // application context.
                billingClient.launchBillingFlow(_activity, flowParams);
                return false;
            }
        });
        popupMenu.show();
    }

	/**
	 * Requests four fixed subscription SKUs and shows the returned details as a popup anchored at
	 * _view; the list reaches displaySubscribeOptions whatever the response code.
	 */
	private void startSubscribe(final Activity _activity, View _view){
		List<String> skuList = new ArrayList<> ();
        skuList.add("1month");
        skuList.add("3month");
        skuList.add("6month");
        skuList.add("12month");

		final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						Log.d("kioskdev-bill", "onSkuDetailsResponse msg: " + billingResult.getDebugMessage() + ":" + billingResult.getResponseCode());
						displaySubscribeOptions(skuDetailsList, _view, _activity);
					}
				});
	}

	/**
	 * Connects first when there is no client, then starts the purchase of one in-app product. On
	 * setup failure a toast shows the debug message and no purchase starts.
	 */
	public void buyAnItem( final Activity _activity, String prdid){
		final String sku = prdid;
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder((Context) applicationContext).enablePendingPurchases().setListener(this).build();
			//Connect to play billing
			Log.d("kioskdev-bill", "Billing is connecting buyAnItem");
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						Log.d("kioskdev-bill", "Billing buyAnItem is ready: " + billingResult.getDebugMessage());
						startBilling(_activity, sku);
					} else {
						Toast.makeText(_activity, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
						Log.d("kioskdev-bill", "Billing is error " + billingResult.getResponseCode() + "-" + billingResult.getDebugMessage());
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
					Log.d("kioskdev-bill", "Billing is disconnected");
					// Clearing the field makes the next public billing call build and connect a
					// new client.
					billingClient = null;
				}
			});
		} else {
			startBilling(_activity, prdid);
		}
	}

	/**
	 * Same connect-then-act pattern as buyAnItem, ending in the subscription popup.
	 */
	public void subscribeAnItem(final Activity _activity, final View _view){
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder((Context) applicationContext).enablePendingPurchases().setListener(this).build();
			//Connect to play billing
			Log.d("kioskdev-bill", "Billing is connecting subscribeAnItem");
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						Log.d("kioskdev-bill", "Billing subscribeAnItem is ready: " + billingResult.getDebugMessage());
						startSubscribe(_activity, _view);
					} else {
						Toast.makeText(_activity, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
						Log.d("kioskdev-bill", "Billing is error " + billingResult.getResponseCode() + "-" + billingResult.getDebugMessage());
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
					Log.d("kioskdev-bill", "Billing is disconnected");
					billingClient = null;
				}
			});
		} else {
			startSubscribe(_activity, _view);
		}
	}

	/**
	 * Needs a connected billingClient and does nothing while it is null. Marks every owned in-app
	 * SKU purchased in the table, appends owned subscriptions to the same list and hides the
	 * subscription button when at least one subscription is owned; _activity is not used.
	 */
	private void _queryPurchase(final Activity _activity, final IBillingListener _billingCallback) {
		if (billingClient != null) {
			Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> data = result.getPurchasesList();
			for (Purchase itm : data) {
				Log.d("kioskdev-pchs:", itm.getSku() + " token:" + itm.getPurchaseToken());
				_updateIsPurchase(itm.getSku(), 1);
			}

			//Get subscription if any
			result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
			List<Purchase> subsdata = result.getPurchasesList();
			for (Purchase itm : subsdata) {
				Log.d("kioskdev-subs:", itm.getSku() + " token:" + itm.getPurchaseToken());
				data.add(itm);
			}
			//Setup UI visibility
			setSubscriptionButton((subsdata.size() > 0));

			if (_billingCallback != null) {
				_billingCallback.onPurchaseData(data);
			}
		}
	}

	/**
	 * Refreshes ownership; the callback gets in-app and subscription purchases together in one
	 * list.
	 */
	public void queryPurchase(final Activity _activity, final IBillingListener _billingCallback){
		if (billingClient == null){
			billingClient = BillingClient.newBuilder((Context)applicationContext).enablePendingPurchases().setListener(this).build();
			//Connect to play billing
			Log.d("kioskdev-bill", "Billing is connecting queryPurchase");
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						Log.d("kioskdev-bill", "Billing queryPurchase is ready: " + billingResult.getDebugMessage());
						// The BillingClient is ready. You can query purchases here.
						_queryPurchase(_activity, _billingCallback);
					} else {
						Toast.makeText(_activity, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
						Log.d("kioskdev-bill", "Billing is error " + billingResult.getResponseCode() + "-" + billingResult.getDebugMessage());
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
					Log.d("kioskdev-bill", "Billing is disconnected");
					billingClient = null;
				}
			});
		} else {
			_queryPurchase(_activity, _billingCallback);

		}

	}

	/**
	 * true hides the button and records a subscription, false shows it; isSubscribed changes even
	 * when no toolbar is attached.
	 */
	public void setSubscriptionButton(boolean _hidden){
		if (_hidden){
			isSubscribed = true;
			if (toolbarFragment != null) {
				Button subsBtn = (Button) toolbarFragment.findViewById(R.id.btn_subscriptions);
				if (subsBtn != null) {
					subsBtn.setVisibility(View.INVISIBLE);
				}
			}

		}else{
			isSubscribed = false;
			if (toolbarFragment != null) {
				Button subsBtn = (Button) toolbarFragment.findViewById(R.id.btn_subscriptions);
				if (subsBtn != null) {
					subsBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Assumes billingClient is connected. Forwards the SKU details list to the callback unchanged,
	 * whatever the response code, so the callback must be non-null.
	 */
	private void _getInAppPrices(Activity _activity, List<String> _skus, final IBillingListener _billingCallback) {
		final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(_skus).setType(BillingClient.SkuType.INAPP);
		      billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						Log.d("kioskdev-bill", "_getInAppPrices msg: " + billingResult.getDebugMessage() + ":" + billingResult.getResponseCode());
						_billingCallback.onSkuData(skuDetailsList);
					}
				});
	}

	/**
	 * Retrieve Price data from Google Play Billing
	 * */
	public void getInappPrices(List<String> _skus, final Activity _activity, final IBillingListener _billingCallback){
		// Connects on first use, then requests in-app details for the given SKUs; prices reach the
		// caller only through onSkuData.
		if (billingClient == null){
			billingClient = BillingClient.newBuilder((Context)applicationContext).enablePendingPurchases().setListener(this).build();
			//Connect to play billing
			Log.d("kioskdev-bill", "Billing is connecting getInappPrices");
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						Log.d("kioskdev-bill", "Billing getInappPrices is ready: " + billingResult.getDebugMessage());
						_getInAppPrices(_activity, _skus, _billingCallback);
					} else {
						Toast.makeText(_activity, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
						Log.d("kioskdev-bill", "Billing is error " + billingResult.getResponseCode() + "-" + billingResult.getDebugMessage());
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
					Log.d("kioskdev-bill", "Billing is disconnected");
					billingClient = null;
				}
			});
		} else {
			_getInAppPrices(_activity, _skus, _billingCallback);
		}
	}

	/**
	 * Looks up details for the single in-app SKU and launches the purchase with the first match;
	 * an empty list shows an SKU-not-found toast instead.
	 */
	private void startBilling(final Activity _activity, String sku){

		List<String> skuList = new ArrayList<> ();
		skuList.add(sku);

		final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						Log.d("kioskdev-bill", "onSkuDetailsResponse msg: " + billingResult.getDebugMessage() + ":" + billingResult.getResponseCode());
						for (SkuDetails itm: skuDetailsList) {
							Log.d("kioskdev-billing", itm.getSku() + ":" + itm.getPrice());
						}
						if (skuDetailsList.size() > 0) {
							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(skuDetailsList.get(0))
									.build();
							billingClient.launchBillingFlow(_activity, flowParams);
						} else {
							Toast.makeText(_activity, "Error: SKU not found " + sku, Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

}
