/*
 * Caches the list of services in a local SQLite table and maps rows to and from Service. Reads go
 * through getServiceEntity, which looks each column up by name, and inserts build ContentValues
 * that skip null fields but always include metadata. Some methods take an open SQLiteDatabase from
 * the caller and leave it open, so that createAll and deleteAll(db) can share one connection; the
 * others open the database themselves. getInstance keeps one shared helper built on the
 * application context.
 */
package com.zenvemex.lineaMadrid.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvemex.lineaMadrid.models.Service;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "services.db";
    /**
     * A higher version triggers onUpgrade, which drops the table and recreates it empty.
     */
    private static final int DATABASE_VERSION = 1;
    
    public static final String TABLE_NAME = "services";

    private static final String COLUMN_ID = "_id";	
    public static final String COLUMN_SERVICE_CODE = "service_code";	
    private static final String COLUMN_GROUP = "group_name";
    private static final String COLUMN_METADATA = "metadata";
    public static final String COLUMN_SERVICE_NAME = "service_name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_KEYWORDS = "keywords";    
    public static final String COLUMN_SERVICE_ICON = "service_icon";
    public static final String COLUMN_DESCRIPTION = "description";	
    
    private static ServiceSQLiteHelper mInstance = null;
	
	public static synchronized ServiceSQLiteHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ServiceSQLiteHelper(ctx.getApplicationContext(),null);
		}
		return mInstance;
	}
	
    String sqlCreate = "CREATE TABLE "+TABLE_NAME+" ( " +
    		COLUMN_ID+" INTEGER primary key autoincrement, "+
			COLUMN_SERVICE_CODE+ " TEXT, "+
			COLUMN_GROUP +" TEXT, " +
			COLUMN_METADATA +" INTEGER, " +
			COLUMN_SERVICE_NAME +" TEXT, " +
			COLUMN_TYPE +" TEXT, " +		
			COLUMN_KEYWORDS +" TEXT, " +
			COLUMN_SERVICE_ICON +" TEXT, " +
			COLUMN_DESCRIPTION +" TEXT " +
			")";
    
    public ServiceSQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
 
        db.execSQL(sqlCreate);
    }

	public SQLiteDatabase openWritable(){
		return getWritableDatabase();
	}
	
	public SQLiteDatabase openReadable(){
		return getReadableDatabase();
	}
	
	
	public void close(SQLiteDatabase db){
		db.close();
	}
    
	/**
	 * This calls insert, so each call adds a new row and leaves existing rows untouched. It
	 * returns false when the insert fails, closing the database on that path.
	 */
	public boolean updateService(Service service) {		
		SQLiteDatabase mDatabase = getWritableDatabase();

		ContentValues values = new ContentValues();
		// Metadata is written unconditionally; getServiceEntity reads it back as getInt(...) == 1,
		// so only a stored 1 becomes true.
		values.put(COLUMN_METADATA, service.getMetadata());
		if (service.getDescription()!= null) {
			values.put(COLUMN_DESCRIPTION, service.getDescription());
		}		
		if (service.getGroup()!= null) {
			values.put(COLUMN_GROUP, service.getGroup());
		}
		if (service.getKeywords()!= null) {
			values.put(COLUMN_KEYWORDS, service.getKeywords());
		}				
		if (service.getService_code()!= null) {
			values.put(COLUMN_SERVICE_CODE, service.getService_code());
		}
		if (service.getService_icon()!= null) {
			values.put(COLUMN_SERVICE_ICON, service.getService_icon());
		}
		if (service.getService_name()!= null) {
			values.put(COLUMN_SERVICE_NAME, service.getService_name());
		}
		if (service.getType()!= null) {
			values.put(COLUMN_TYPE, service.getType());
		}
		
		long id = mDatabase.insert(TABLE_NAME, null, values);
		// A failed insert returns -1.
		if (id == -1) {
			mDatabase.close();
			return false;
		}
		return true;
	}
	
	/**
	 * The caller owns mDatabase; it is neither opened nor closed here, and the result of insert is
	 * not checked.
	 */
	public void createService(Service service, SQLiteDatabase mDatabase) {
		

		ContentValues values = new ContentValues();
		values.put(COLUMN_METADATA, service.getMetadata());
		if (service.getDescription()!= null) {
			values.put(COLUMN_DESCRIPTION, service.getDescription());
		}		
		if (service.getGroup()!= null) {
			values.put(COLUMN_GROUP, service.getGroup());
		}
		if (service.getKeywords()!= null) {
			values.put(COLUMN_KEYWORDS, service.getKeywords());
		}				
		if (service.getService_code()!= null) {
			values.put(COLUMN_SERVICE_CODE, service.getService_code());
		}
		if (service.getService_icon()!= null) {
			values.put(COLUMN_SERVICE_ICON, service.getService_icon());
		}
		if (service.getService_name()!= null) {
			values.put(COLUMN_SERVICE_NAME, service.getService_name());
		}
		if (service.getType()!= null) {
			values.put(COLUMN_TYPE, service.getType());
		}
		
		mDatabase.insert(TABLE_NAME, null, values);
	}
	
	public Service getServiceBy(String columnName,  Object columnValue){
		SQLiteDatabase mDatabase = openReadable();
		Service item = getServiceBy(columnName, columnValue, mDatabase);
		close(mDatabase);
		return item;
	}
	
	/**
	 * moveToFirst is checked here, so no matching row returns null directly. columnName goes into
	 * the SQL text and columnValue is bound after String.valueOf.
	 */
	public Service getServiceBy(String columnName, Object columnValue, SQLiteDatabase mDatabase){	
		
		String[] allColumns = {
	            COLUMN_ID, COLUMN_DESCRIPTION, COLUMN_GROUP, COLUMN_KEYWORDS, COLUMN_METADATA,
	            COLUMN_SERVICE_CODE, COLUMN_SERVICE_NAME, COLUMN_SERVICE_ICON, COLUMN_TYPE
	        };
		
		Service item = null;
		Cursor cursor;
		try {
			cursor = mDatabase.query(TABLE_NAME, allColumns, 
					columnName + "= ?", new String[] { String.valueOf(columnValue) }, null, null, null, null);
		} catch (NullPointerException e) {
			return item;
		}
	
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					item = getServiceEntity(cursor);
					cursor.close();
					return item;
				} else {
					cursor.close();	
					return null;
				}
			} catch (IndexOutOfBoundsException e){
				if (cursor != null) cursor.close();
				return null;
			}
		} else {				
			return null;
		}
	}
	
    /**
     * Sorted by service name. If mapping a row throws, the exception is printed and the rows read
     * so far are returned, so the list can be partial; the cursor and database are closed in both
     * cases.
     */
    public ArrayList<Service> getAllServices() {
        ArrayList<Service> serviceList = new ArrayList<Service>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_SERVICE_NAME;
        
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                	Service service = getServiceEntity(cursor);
                    serviceList.add(service); 
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        db.close();

        return serviceList;
    }
    
	public void deleteService(String columnName, String columnValue){
        SQLiteDatabase db = this.getWritableDatabase();
        // columnName is placed into the SQL and the value is bound; every matching row is deleted.
        db.delete(TABLE_NAME, columnName + " = ?",
                new String[] { String.valueOf(columnValue) });
        db.close();
	}

	public void deleteAll(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}
	
	public void deleteAll(SQLiteDatabase db) {
		
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Only the list stored under the key looked up below is inserted; other entries of the map are
	 * not read. If that key is absent, iterating the null list throws, the exception is printed,
	 * and nothing is inserted. A failure partway leaves earlier rows in place, since no
	 * transaction is opened here.
	 */
	public void createAll(HashMap<String, ArrayList<Service>> sServiceGroups, SQLiteDatabase mDatabase){
		try {
			ArrayList<Service> list = sServiceGroups.get("");			
			for (Service sr: list){
				createService(sr, mDatabase);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * The whole table is queried and the cursor's row count is returned.
	 */
	public int getServicesCount() {
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();       
        return count;
    }
    
	/**
	 * Columns are found by name, so both the projection in getServiceBy and the SELECT * in
	 * getAllServices work whatever the column order.
	 */
	private Service getServiceEntity(Cursor cursor) {
		Service service = new Service(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)),
		cursor.getString(cursor.getColumnIndex(COLUMN_GROUP)),
		cursor.getString(cursor.getColumnIndex(COLUMN_KEYWORDS)),
		cursor.getInt(cursor.getColumnIndex(COLUMN_METADATA))==1,
		cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_CODE)),
		cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_NAME)),
		cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_ICON)),
		cursor.getString(cursor.getColumnIndex(COLUMN_TYPE))
		);
		
		return service;
	}

}
