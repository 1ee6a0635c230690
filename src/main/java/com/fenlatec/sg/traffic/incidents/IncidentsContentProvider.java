/*
 * Stores traffic incidents in a single SQLite table and exposes them through a content provider
 * keyed by URI. The static matcher maps three URI shapes to codes: the whole table, one row by
 * numeric id, and a distinct listing of incident types. Each of query, insert, update and delete
 * switches on that code and throws for shapes it does not handle. The helper is built in onCreate
 * and first opens the file when a method asks for a database. Each write notifies observers, and
 * each cursor from query watches its own URI, so listening loaders reload after changes.
 */
package com.fenlatec.sg.traffic.incidents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class IncidentsContentProvider extends ContentProvider {
	private static final String TAG = IncidentsContentProvider.class.getSimpleName();
	
	public static final String DBFILENAME = "incidents.db";
	public static final String DBTABLE = "incidents"; //Base Table
	public static final String C_ID = BaseColumns._ID;
	public static final String C_MSG = "_message";
	public static final String C_TYPE = "_type";
	public static final String C_LAT = "_latitude";
	public static final String C_LONG = "_longitude";
	public static final String C_DISTANCEFROMUSER = "_distance_from_user";
	private static final int INCIDENTS = 10;
	private static final int INCIDENT_ID = 20;
	private static final int INCIDENT_TYPES = 30;
	private static final String INCIDENT_TYPES_PATH = "incident_types";
	private static final String AUTHORITY = "com.fenlatec.sg.traffic.incidents.contentprovider";
	private static final String BASE_PATH = "incidents";
	public static final Uri CONTENT_URI = Uri.parse("content://" +
													AUTHORITY + "/" + BASE_PATH);
	public static final Uri TYPES_CONTENT_URI = Uri.parse("content://" +
		   AUTHORITY + "/" + BASE_PATH + "/" + INCIDENT_TYPES_PATH);
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		/*
		* '#' serves as wildcard to match numbers
		* */
		uriMatcher.addURI(AUTHORITY, BASE_PATH, INCIDENTS); //Sample content://com.abc.provider/incidents
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", INCIDENT_ID); //Sample content://com.abc.provider/incidents/##
		// The "#" wildcard matches digits only, so "incidents/incident_types" reaches this code
		// rather than INCIDENT_ID.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/" + INCIDENT_TYPES_PATH, INCIDENT_TYPES);
	}
	/**
	 * Any change here makes onUpgrade drop the table, so every stored incident is lost.
	 */
	private final int DB_VER = 3; //Increment this on every upgrade so that onUpgrade will be called
	private class DBHelper extends SQLiteOpenHelper {

	   public DBHelper(Context context) {
		   super(context, DBFILENAME, null, DB_VER);
	   }

	   @Override
	   public void onCreate(SQLiteDatabase db) {
		   // An integer primary key column aliases SQLite's rowid, which is why insert can use the
		   // returned row id as the new row's path segment.
		   String creationSql = String.format("create table %s (" +
										   "%s integer primary key, " +
										   "%s text, " +
										   "%s text, " +
										   "%s real, " +
								   		   "%s real, " +
								   		   "%s real)",

									DBTABLE,
									C_ID,
									C_MSG,
									C_TYPE,
									C_LAT,
									C_LONG,
									C_DISTANCEFROMUSER);
		   db.execSQL(creationSql);
	   }

	   @Override
	   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		   Log.d(TAG,"Upgrading Database - Currently dropping");
		   // Upgrades do not migrate data: the table is dropped and rebuilt empty by onCreate.
		   db.execSQL("Drop table if exists " + DBTABLE);
		   onCreate(db);
	   }


	}
	private DBHelper dbHelper;

	@Override
	public int delete(Uri uri, String selections, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    // Only the INCIDENT_ID case uses this; for the whole-table URI the segment is just
	    // "incidents".
	    String id = uri.getLastPathSegment();
	    int rowsDeleted = 0;
	    switch (uriType) {
	    case INCIDENTS:
	      rowsDeleted = db.delete(DBTABLE, selections, selectionArgs);
	      break;
	    case INCIDENT_ID:
	      // With no caller clause the row is matched by id alone; otherwise the clause is joined
	      // to the id test, e.g. "_type = ?" on ".../incidents/5" becomes "_type = ? AND _id=5".
	      if (selections == null || selections.trim().isEmpty()) {
	        rowsDeleted = db.delete(DBTABLE, C_ID + "=" + id, null);
	      } else {
	        rowsDeleted = db.delete(DBTABLE,
	            selections + " AND " + C_ID + "=" + id, selectionArgs);
	      }
	      break;
	    default:
	      // The types URI is not listed here, so deleting through it throws as well.
	      throw new IllegalArgumentException("Unknown Uri: " + uri);
	    }
	    //Helps registered ContentObserver to know there is a change of data
	    getContext().getContentResolver().notifyChange(uri, null);
	    return rowsDeleted;
    }

	@Override
	public String getType(Uri uri) {
		return null; //MIME types are not supported
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    long id = 0;
	    switch (uriType) {
	    case INCIDENTS:
	      // SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is
	      // still appended to the returned URI.
	      id = db.insert(DBTABLE, null, values);
	      Uri nu= Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
	      getContext().getContentResolver().notifyChange(nu, null);
	      // The types address is not an ancestor of nu, so its cursors are told apart.
	      getContext().getContentResolver().notifyChange(TYPES_CONTENT_URI, null);
	      return nu;
		default:
	      throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// Returning true reports a successful start; the database file is not opened until the
		// first getReadableDatabase or getWritableDatabase call.
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
	    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	    // Set the table
	    queryBuilder.setTables(DBTABLE);
	    int uriType = uriMatcher.match(uri);
	    switch (uriType) {
	    case INCIDENTS: /* We are not doing anything here because we need to return everything */
	      break;
	    case INCIDENT_ID:
	      // SQLiteQueryBuilder ANDs this fixed id test with any selection the caller passes.
	      queryBuilder.appendWhere(C_ID + "=" + uri.getLastPathSegment());
	      break;
	    case INCIDENT_TYPES:
	      	// Distinct applies to the caller's whole projection: a projection of just C_TYPE
	      	// yields one row per type, while including C_ID makes every row distinct.
	      	queryBuilder.setDistinct(true);
	    	break;
	    default:
	      throw new IllegalArgumentException("Unknown Uri: " + uri);
	    }
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor result = queryBuilder.query(db, projection, selection,
	        selectionArgs, null, null, sortOrder);
	    // Make sure that potential listeners are getting notified
	    result.setNotificationUri(getContext().getContentResolver(), uri);
	    return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    int rowsUpdated = 0;
	    switch (uriType) {
	    case INCIDENTS:
	      rowsUpdated = db.update(DBTABLE, values, selection, selectionArgs);
	      break;
	    case INCIDENT_ID:
	      String id = uri.getLastPathSegment();
	      if (selection == null || selection.trim().isEmpty()) {
	        rowsUpdated = db.update(DBTABLE, values, C_ID + "=" + id, null);
	      } else {
	        // Same scheme as delete: the caller's selection and its arguments are kept, and the
	        // row id is appended as an extra condition.
	        rowsUpdated = db.update(DBTABLE, values, selection + " AND " + C_ID + "=" + id, selectionArgs);
	      }
	      break;
	    default:
	      throw new IllegalArgumentException("Unknown Uri: " + uri);
	    }
	    // The notification uses the URI the caller passed, whether the whole table or a single
	    // row.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return rowsUpdated;
	}
	
	
}
