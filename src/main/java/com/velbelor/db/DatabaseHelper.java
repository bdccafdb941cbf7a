/*
 * Keeps a local SQLite store with two tables. activeOrder holds order id, place time, status, sid,
 * payment flag and transport mode; ordersCoordinate holds order id with lat and lng as text.
 * getInstance hands out one shared helper built on the application context, and each data method
 * opens the writable database and runs one query, insert or delete. Methods that return a Cursor
 * leave closing it to the caller, and the rest close their cursors themselves. onCreate creates
 * both tables.
 */
package com.velbelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velbelor.models.OrderCoordinate;
import com.velbelor.models.remote.OrderState;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper  {
    
	private static DatabaseHelper sInstance;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "MyElaneOrder.db";
	
	// Orders table name
    public static final String TABLE_NAME = "activeOrder";
	
	// Orders Table Columns names
    public static final String SID="sid";
    public static final String PLACE_TIME="placeTime";
	public static final String ORDER_ID = "orderId";
    public static final String STATUS = "status";
    public static final String IS_PAYMENT="isPayment";
    public static final String TRANSPORT_MODE = "transportMode";
    
    // Order coordinates table name and columns
  	public static final String TABLE_NAME_ORDERS_COORDINATE = "ordersCoordinate";
  	public static final String LAT = "lat";
  	public static final String LNG = "lng";

//CREATE TABLE 
    private static final String CREATE_TABLE_ORDERS_COORDINATE = "CREATE TABLE "+TABLE_NAME_ORDERS_COORDINATE
			+ " ( "+ORDER_ID+" TEXT NOT NULL, "+LAT+" TEXT, "
			+LNG+" TEXT)";
	
    
    /**
     * Private so that instances come only from getInstance.
     */
    private DatabaseHelper( Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads cannot each build an instance; the application context
     * keeps the helper from holding an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

    		if (sInstance == null) {
    			sInstance = new DatabaseHelper(context.getApplicationContext());
    		}
    		
    		return sInstance;
    	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: insertOrder fills data indexes 0 to 5 in this order, and
        // getOrderStateById reads transportMode as column 5.
        String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME
	        		+ " ( "+ ORDER_ID+" TEXT NOT NULL,"+PLACE_TIME+" TEXT,"+STATUS+" TEXT,"+SID+" TEXT,"+IS_PAYMENT+" TEXT,"+
	        		 TRANSPORT_MODE+" TEXT)";
	        Log.v("QUERY",CREATE_TABLE);
	        db.execSQL(CREATE_TABLE);
	        db.execSQL(CREATE_TABLE_ORDERS_COORDINATE);
    }


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	
	public void insertOrderCoordinate(OrderCoordinate orderCoordinate){
		SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put(ORDER_ID, orderCoordinate.getId());
    	cv.put(LAT, orderCoordinate.getLat());
    	cv.put(LNG, orderCoordinate.getLng());
    	 
    	
    	db.insert(TABLE_NAME_ORDERS_COORDINATE, null, cv);
	}
	
	/**
	 * Returns one id per coordinate row, duplicates included, or an empty list when the table is
	 * empty.
	 */
	public List<String> getOrderIds(){
		
	    SQLiteDatabase db = this.getWritableDatabase();
	 
	    List<String> orderIds = new ArrayList<String>();
	    Cursor cursor =db.query(TABLE_NAME_ORDERS_COORDINATE, new String[] { ORDER_ID }, null, null, null, null, null);
	    while (cursor.moveToNext()) {
	        orderIds.add(cursor.getString(0));
	    }
	    cursor.close();
		 
		return orderIds;
	}
	
	public void deleteAllOrdersCoordinate() {
		
		SQLiteDatabase db = this.getWritableDatabase();
	    // A null where clause deletes every row.
	    db.delete(TABLE_NAME_ORDERS_COORDINATE, null, null);
	}
	
	public Cursor getOrdersCoordinate(){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor orderDBCursor = db.query(TABLE_NAME_ORDERS_COORDINATE, null, null, null, null, null, null);
		return orderDBCursor;
	}
	
	/**
	 * Returns the coordinate row with the largest numeric order id, or null when the table is
	 * empty; for ids "7", "12" and "9" it returns the row with id 12.
	 */
	public OrderCoordinate getLatestOrdersCoordinate() {
		OrderCoordinate latestOrderCoordinate = null;
		SQLiteDatabase db = this.getWritableDatabase();
		OrderCoordinate orderCoordinate = new OrderCoordinate();
		Cursor orderDBCursor = db.query(TABLE_NAME_ORDERS_COORDINATE, null, null, null, null, null, null);
		List<OrderCoordinate> orderCoordinates = new ArrayList<>();
		while(orderDBCursor.moveToNext()){
			// Indexes 0, 1 and 2 are orderId, lat and lng, following the CREATE statement's column
			// order.
			orderCoordinates.add(new OrderCoordinate(orderDBCursor.getString(0), orderDBCursor.getString(1), orderDBCursor.getString(2)));
		}
		orderDBCursor.close();
		if(orderCoordinates.size() != 0){
			latestOrderCoordinate = orderCoordinates.get(0);
			// Every stored id must parse as an int, or NumberFormatException is thrown.
			int latestId = Integer.parseInt(latestOrderCoordinate.getId());
			for (int i = 1; i < orderCoordinates.size(); i++) {
				int temp = Integer.parseInt(orderCoordinates.get(i).getId());
				// The comparison is strict, so among equal ids the first row read is kept.
				if (latestId < temp) {
					latestId = temp;
					// The winning values are copied into the first row's object, which is the one
					// returned.
					latestOrderCoordinate.setId(orderCoordinates.get(i).getId());
					latestOrderCoordinate.setLat(orderCoordinates.get(i).getLat());
					latestOrderCoordinate.setLng(orderCoordinates.get(i).getLng());
				}
			}	
		}
			return latestOrderCoordinate;
	}
	
	public Cursor getOrderById(String orderId){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = ORDER_ID + " " + "= ?";
		Cursor orderDBCursor = db.query(TABLE_NAME_ORDERS_COORDINATE, null, whereClause, new String[]{orderId}, null, null, null);
		return orderDBCursor;
	}
    
    
    /**
     * Counts the activeOrder rows for the given sid, giving 0 when there are none.
     */
    public int fetchOrders(String sId)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String sql="select * from "+TABLE_NAME+" where  "+SID+"=?";
    	Cursor c=db.rawQuery(sql, new String[]{String.valueOf(sId)});
    	Log.v(" ALL RECORDS",c.getCount()+"::::"+sql);
    	int count= c.getCount();
    	c.close();
    	return count;
    }
    
    /**
     * Returns null when no row matches or the query throws; otherwise it returns an open cursor
     * that the caller must close.
     */
    public Cursor fetchOrderDetail(String sId,String order_id)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String sql="select * from "+TABLE_NAME+" where  "+SID+"=? AND "+ORDER_ID+"=?";
    	Cursor c;
		try {
	    	 c=db.rawQuery(sql, new String[]{String.valueOf(sId), String.valueOf(order_id)});
	    	
	    	int count= c.getCount();
	    	Log.v("RECORDS",count+"::::"+sql);
	         if(count<=0) {
	         c.close();
	         c=null;
	         }
		} catch (Exception e) {
			Log.v("SQL QUERY :: ",""+sql);
			c=null;
		}
    	
    	return c;
    }
    /**
     * The list needs at least six entries, in the table's column order.
     */
    public void insertOrder(ArrayList<String>data)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues content=new ContentValues();
    	content.put(ORDER_ID, data.get(0));
    	content.put(PLACE_TIME,data.get(1));
    	content.put(STATUS,data.get(2));
    	content.put(SID,data.get(3));
    	content.put(IS_PAYMENT, data.get(4));
    	content.put(TRANSPORT_MODE, data.get(5));
        long rowId=db.insert(TABLE_NAME, null, content);
        
        // SQLiteDatabase.insert returns -1 on failure, which is logged here.
        Log.v("RECORD inserted",""+rowId);
    }
    
    /**
     * Always returns an OrderState; its transport mode is set only when a row matches, taken from
     * the first match.
     */
    public OrderState getOrderStateById(String id){
    	
    	OrderState orderState = new OrderState();
    	SQLiteDatabase db = this.getWritableDatabase();
    	String whereClause = ORDER_ID + " " + "= ?";
		Cursor orderDBCursor = db.query(TABLE_NAME, null, whereClause, new String[]{id}, null, null, null);
		if(orderDBCursor.moveToFirst())
			orderState.setTransportMode(orderDBCursor.getString(5));
			
		orderDBCursor.close();
		
		return orderState;
    	
    }
 
    public void deleteRecords(String sId)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String sql="DELETE from "+TABLE_NAME+" where  "+SID+"=?";
    	Cursor c=db.rawQuery(sql, new String[]{String.valueOf(sId)});
    	// A rawQuery cursor runs its statement on first read, which getCount() triggers here, so
    	// this call is what performs the delete.
    	Log.v("RECORDS",c.getCount()+"::::"+sql);
    	c.close();
    	
    }
    
    public void deleteRecordsByOrderId(String order_id)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String sql="DELETE from "+TABLE_NAME+" where  "+ORDER_ID+"=?";
    	Cursor c=db.rawQuery(sql, new String[]{String.valueOf(order_id)});
    	// getCount() here likewise runs the DELETE statement before the cursor is closed.
    	Log.e("RECORDS",c.getCount()+"::::"+sql);
    	c.close();
    	
    }

	
}
