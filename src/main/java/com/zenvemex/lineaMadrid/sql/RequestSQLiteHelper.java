/*
 * Stores reports in a local SQLite table and maps each row to and from a Request. Most operations
 * come in two forms: one opens the database, delegates and closes it, and the other takes an
 * already open SQLiteDatabase so a caller can run several steps on one connection. Writes go
 * through getContentValues, which copies only the fields that are set, and reads go through
 * getReportRequest, which looks up each column by name. getInstance keeps one shared helper built
 * on the application context.
 */
package com.zenvemex.lineaMadrid.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvemex.lineaMadrid.models.Request;

import java.util.ArrayList;

public class RequestSQLiteHelper extends SQLiteOpenHelper {

	
    private static final String DATABASE_NAME = "Reports.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * every stored report.
     */
    private static final int DATABASE_VERSION = 2;
    
    public static final String TABLE_NAME = "Reports";

    public static final String COLUMN_ID = "_id";	
    public static final String COLUMN_SERVICE_CODE = "service_code";	
    public static final String COLUMN_LAT = "lat";	
    public static final String COLUMN_LONGITUDE = "longitude";	
    public static final String COLUMN_ADDRESS = "address";	
    public static final String COLUMN_ADDRESS_STRING = "address_string";	
    public static final String COLUMN_ADDRESS_ID = "address_id";	
    public static final String COLUMN_EMAIL = "email";	
    public static final String COLUMN_DEVICE_ID = "device_id";	
    public static final String COLUMN_ACCOUNT_ID = "account_id";	
    public static final String COLUMN_FIRST_NAME = "first_name";	
    public static final String COLUMN_LAST_NAME = "last_name";	
    public static final String COLUMN_PHONE = "phone";	
    public static final String COLUMN_MEDIA_URL = "media_url";	
    public static final String COLUMN_MEDIA_FILE = "media_file";
    public static final String COLUMN_DESCRIPTION = "description";	
    public static final String COLUMN_REQUESTED_DATETIME = "requested_datetime";	
    public static final String COLUMN_SERVICE_REQUEST_ID = "service_request_id";	
    public static final String COLUMN_SERVICE_NAME = "service_name";	
    public static final String COLUMN_SERVICE_NOTICE = "service_notice";	
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATUS_NOTES = "status_notes";
    public static final String COLUMN_TIMESTAMP = "requested_timestamp";
    
    /**
     * Set once by getInstance and reused afterwards; that method is synchronized, so two threads
     * cannot each build a helper on first use.
     */
    private static RequestSQLiteHelper mInstance = null;
	
	public static synchronized RequestSQLiteHelper getInstance(Context ctx) {
		if (mInstance == null) {
			// The application context is stored rather than the caller's, so the long-lived helper
			// does not keep an activity alive.
			mInstance = new RequestSQLiteHelper(ctx.getApplicationContext(),null);
		}
		return mInstance;
	}
	
    /**
     * Shared by onCreate and onUpgrade so both build the same schema. Rows are read by column
     * name, so the column order here need not match any projection.
     */
    String sqlCreate = "CREATE TABLE "+TABLE_NAME+" (" +
    		COLUMN_ID+" INTEGER primary key autoincrement, "+
			COLUMN_SERVICE_CODE+ " INTEGER, "+
			COLUMN_LAT +" TEXT, " +
			COLUMN_LONGITUDE +" TEXT, " +
			COLUMN_ADDRESS +" TEXT, " +
			COLUMN_ADDRESS_STRING +" TEXT, " +
			COLUMN_ADDRESS_ID +" TEXT, " +			
			COLUMN_EMAIL +" TEXT, " +
			COLUMN_DEVICE_ID +" TEXT, " +
			COLUMN_ACCOUNT_ID +" TEXT, " +
			COLUMN_FIRST_NAME +" TEXT, " +
			COLUMN_LAST_NAME +" TEXT, " +
			COLUMN_PHONE +" TEXT, " +
			COLUMN_MEDIA_URL +" TEXT, " +
			COLUMN_MEDIA_FILE +" TEXT, " +			
			COLUMN_DESCRIPTION +" TEXT, " +
			COLUMN_SERVICE_REQUEST_ID +" TEXT, " +			
			COLUMN_SERVICE_NAME +" TEXT, " +
			COLUMN_REQUESTED_DATETIME +" TEXT, " +			
			COLUMN_TOKEN +" TEXT, " +
			COLUMN_SERVICE_NOTICE +" TEXT, " + 
			COLUMN_STATUS +" TEXT, " +
			COLUMN_STATUS_NOTES +" TEXT, " +
			COLUMN_TIMESTAMP +" INTEGER " +
			")";
    
    public RequestSQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        // getInstance passes a null factory, which gives the default cursor type.
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated: for example, going from version 1 to 2 deletes all rows and leaves
        // an empty table with the current columns.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
 
        db.execSQL(sqlCreate);
    } 
    
	public SQLiteDatabase openWritable(){
		return getWritableDatabase();
	}
	
	public SQLiteDatabase openReadable(){
		return getReadableDatabase();
	}

	/**
	 * Closes the given database object; the one-call wrappers below call this after each
	 * operation.
	 */
	public void close(SQLiteDatabase db){
		db.close();
	}
    
	public void updateReport(Request request){
		SQLiteDatabase mDatabase = openWritable();
		updateReport(request, mDatabase);
		close(mDatabase);
	}
    /**
     * Only the fields present in values are changed, so a null field in request keeps its stored
     * value. The row is matched by _id, so request.getId() must hold the id of an existing row;
     * with no match nothing changes. If every field is null and the timestamp is 0, no statement
     * runs.
     */
    public void updateReport(Request request, SQLiteDatabase mDatabase) {

		ContentValues values = getContentValues(request);
		if (values.size() > 0) {
			mDatabase.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{ String.valueOf(request.getId()) });
		}
	}
	
	public void createReport(Request request){
		SQLiteDatabase mDatabase = openWritable();
		createReport(request, mDatabase);
		close(mDatabase);
	}

	/**
	 * The new _id is assigned by SQLite and is not written back to request. An empty values set
	 * skips the insert entirely.
	 */
	public void createReport(Request request, SQLiteDatabase mDatabase) {
		
		ContentValues values = getContentValues(request);

		if (values.size() > 0) {
			mDatabase.insert(TABLE_NAME, null, values);
		}
	}
	
	public Request getReportBy(String columnName,  Object columnValue){
		SQLiteDatabase mDatabase = openReadable();
		Request item = getReportBy(columnName, columnValue, mDatabase);
		close(mDatabase);
		return item;
	}
	
	/**
	 * columnName is placed into the SQL text, while columnValue is bound as a parameter after
	 * String.valueOf, so getReportBy(COLUMN_ID, 7L) binds the text 7. Only the first matching row
	 * is mapped.
	 */
	public Request getReportBy(String columnName,  Object columnValue, SQLiteDatabase mDatabase){

		String[] allColumns = {
	            COLUMN_SERVICE_CODE, COLUMN_LAT, COLUMN_LONGITUDE, COLUMN_ADDRESS, COLUMN_MEDIA_URL, COLUMN_MEDIA_FILE,
	            COLUMN_DESCRIPTION, COLUMN_EMAIL, COLUMN_DEVICE_ID, COLUMN_ACCOUNT_ID, COLUMN_FIRST_NAME,
	            COLUMN_LAST_NAME, COLUMN_PHONE, COLUMN_REQUESTED_DATETIME, COLUMN_SERVICE_REQUEST_ID,COLUMN_ID,
	            COLUMN_SERVICE_NAME, COLUMN_ADDRESS_STRING, COLUMN_ADDRESS_ID, COLUMN_TOKEN, COLUMN_SERVICE_NOTICE,
	            COLUMN_STATUS, COLUMN_STATUS_NOTES, COLUMN_TIMESTAMP
	        };

		Request item = null;
		Cursor cursor;
		try {
			cursor = mDatabase.query(TABLE_NAME, allColumns, 
					columnName + "= ?", new String[] { String.valueOf(columnValue) }, null, null, null, null);

			if (cursor == null) {
				return null;
			}
		} catch (NullPointerException e){
			return item;
		}

		try {
			// The result of moveToFirst is not checked here; with no matching row the first
			// getString throws CursorIndexOutOfBoundsException, a subclass of
			// IndexOutOfBoundsException, which the catch below turns into null.
			cursor.moveToFirst();
			item = getReportRequest(cursor);
			cursor.close();		
		} catch (IndexOutOfBoundsException e){
			if (cursor != null) cursor.close();
			return null;
		}
			
		return item;
	}
	
	public ArrayList<Request> getAllReports(){
		SQLiteDatabase mDatabase = openReadable();
		ArrayList<Request> list = getAllReports(mDatabase);
		close(mDatabase);
		return list;
	}
	
    /**
     * Newest rows come first because _id is autoincrement and sorted descending. An empty table
     * gives an empty list, while an exception during mapping gives null, so callers must handle
     * both.
     */
    public ArrayList<Request> getAllReports(SQLiteDatabase mDatabase) {
        ArrayList<Request> reportList = new ArrayList<Request>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY "+COLUMN_ID+" DESC";
 
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);
        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            	do {

            		Request report = getReportRequest(cursor);
                    reportList.add(report); 
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
            return null;

        }
        cursor.close();

        return reportList;
    }
    
	public void deleteReport(String columnName, String columnValue){
		SQLiteDatabase mDatabase = openWritable();
		deleteReport(columnName, columnValue, mDatabase);
		close(mDatabase);
	}
	
	/**
	 * Every row whose columnName equals columnValue is removed; columnName is spliced into the SQL
	 * and the value is bound as a parameter.
	 */
	public void deleteReport(String columnName, String columnValue, SQLiteDatabase mDatabase) {

		
	    mDatabase.delete(TABLE_NAME, columnName + " = ?",
	            new String[] { String.valueOf(columnValue) });
	}
	
	public void deleteAll(){
		SQLiteDatabase mDatabase = openWritable();
		deleteAll(mDatabase);
		close(mDatabase);
	}

	/**
	 * A null where clause makes delete remove every row; the table itself stays.
	 */
	public void deleteAll(SQLiteDatabase mDatabase) {
		
		mDatabase.delete(TABLE_NAME, null, null);
	}
	
	public int getReportsCount(){
		SQLiteDatabase mDatabase = openWritable();
		int count = getReportsCount(mDatabase);
		close(mDatabase);
		return count;
	}
	
    /**
     * Every row is loaded just to take the count.
     */
    public int getReportsCount(SQLiteDatabase mDatabase) {
        String countQuery = "SELECT * FROM " + TABLE_NAME;

        Cursor cursor = mDatabase.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
	/**
	 * getColumnIndex returns -1 for a missing column. Every column read here is in both query
	 * projections, so the index is always found.
	 */
	private Request getReportRequest(Cursor cursor) {
		// Lat and longitude are declared TEXT but read with getDouble, and the service code is
		// declared INTEGER but read with getString; SQLite converts the stored value to the
		// requested type.
		@SuppressWarnings("deprecation")
		Request report = new Request(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_CODE)),
		cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)),
		cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)),
		cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE)),
		cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_URL)),
		cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_FILE)),
		cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)),
		cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL)),
		cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID)),		
		cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_ID)),		
		cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)),
		cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME)),
		cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)),
		cursor.getString(cursor.getColumnIndex(COLUMN_REQUESTED_DATETIME)),
		cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_REQUEST_ID)),
		cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
		cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_NAME)),
		cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_STRING)),
		cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_ID)),
		cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN)),
		cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_NOTICE)),
		cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
		cursor.getString(cursor.getColumnIndex(COLUMN_STATUS_NOTES)),
		cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP))
		);
		return report;
	}
	
	/**
	 * Null fields and a zero timestamp are left out, so on update they keep the old column value
	 * and on insert the column stays NULL. A request with every field null and a timestamp of 0
	 * produces an empty set, which both callers treat as nothing to write.
	 */
	private ContentValues getContentValues(Request request){
		ContentValues values = new ContentValues();
		if (request.getService_code() != null) {
			values.put(COLUMN_SERVICE_CODE,request.getService_code());
		}
		if (request.getLat() != null) {
			values.put(COLUMN_LAT, request.getLat());
		}
		if (request.getLongitude() != null) {
			values.put(COLUMN_LONGITUDE, request.getLongitude());
		}
		if (request.getEmail() != null) {
			values.put(COLUMN_EMAIL, request.getEmail());
		}
		if (request.getDevice_id() != null) {
			values.put(COLUMN_DEVICE_ID, request.getDevice_id());
		}
		if (request.getAccountId() != null) {
			values.put(COLUMN_ACCOUNT_ID, request.getAccountId());
		}
		if (request.getFirst_name() != null) {
			values.put(COLUMN_FIRST_NAME, request.getFirst_name());
		}
		if (request.getLast_name() != null) {
			values.put(COLUMN_LAST_NAME, request.getLast_name());
		}
		if (request.getPhone() != null) {
			values.put(COLUMN_PHONE, request.getPhone());
		}
		if (request.getMedia_url() != null) {
			values.put(COLUMN_MEDIA_URL, request.getMedia_url());
		}	
		if (request.getMedia_file() != null) {
			values.put(COLUMN_MEDIA_FILE, request.getMedia_file());
		}		
		if (request.getDescription() != null) {
			values.put(COLUMN_DESCRIPTION, request.getDescription());
		}
		if (request.getRequested_datetime() != null) {
			values.put(COLUMN_REQUESTED_DATETIME, request.getRequested_datetime());
		}
		if (request.getService_request_id() != null) {
			values.put(COLUMN_SERVICE_REQUEST_ID, request.getService_request_id());
		}
		if (request.getService_name()!= null) {
			values.put(COLUMN_SERVICE_NAME, request.getService_name());
		}
		if (request.getAddress()!= null) {
			values.put(COLUMN_ADDRESS, request.getAddress());
		}
		if (request.getAddress_id()!= null) {
			values.put(COLUMN_ADDRESS_ID, request.getAddress_id());
		}
		if (request.getAddress_string()!= null) {
			values.put(COLUMN_ADDRESS_STRING, request.getAddress_string());
		}
		if (request.getServiceNotice()!= null) {
			values.put(COLUMN_SERVICE_NOTICE, request.getServiceNotice());
		}
		if (request.getToken()!= null) {
			values.put(COLUMN_TOKEN, request.getToken());
		}
		if (request.getStatus() != null) {
			values.put(COLUMN_STATUS, request.getStatus());
		}
		if (request.getStatus_notes() != null) {
			values.put(COLUMN_STATUS_NOTES, request.getStatus_notes());
		}	
		// A timestamp of 0 is treated as not set and is never written.
		if (request.getTimestamp() != 0) {
			values.put(COLUMN_TIMESTAMP, request.getTimestamp());
		}
		return values;
	}

}
