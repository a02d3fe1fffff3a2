/*
 * Records in SQLite each order the market reported, keyed by order id, and keeps a second table
 * with the owned quantity of each product. updatePurchase writes the order, recounts that
 * product's purchased orders and rewrites or deletes its row. queryAllPurchasedItems reads the
 * second table back. The database opens for writing in the constructor and stays open until close.
 */
package com.melnemex.games.thevoltbrothers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnemex.games.thevoltbrothers.BillingConstants.PurchaseState;

/**
 * The purchases the market reported: one row an order, and for each product how many are owned.
 */
public class BillingPurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final String HISTORY_TABLE = "history";
	private static final String PURCHASED_TABLE = "purchased";

	private final SQLiteDatabase mDb;
	private final SQLiteOpenHelper mHelper;

	public BillingPurchaseDatabase(Context context) {
		// Schema version 1: onCreate builds both tables on first open, and onUpgrade does nothing.
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT,"
						+ " developerPayload TEXT, purchaseTime INTEGER)");
				db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * Records the order and returns how many of the product are owned: purchased orders count,
	 * cancelled and refunded ones do not.
	 */
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState purchaseState,
			long purchaseTime, String developerPayload) {
		ContentValues order = new ContentValues();
		order.put("_id", orderId);
		order.put("state", purchaseState.ordinal());
		order.put("productId", productId);
		order.put("developerPayload", developerPayload);
		order.put("purchaseTime", purchaseTime);
		// replace overwrites any earlier row with the same order id, so a repeated report of one
		// order is not counted twice; an order reported PURCHASED and later REFUNDED ends as a
		// single REFUNDED row.
		mDb.replace(HISTORY_TABLE, null, order);

		// The state column holds the enum ordinal, so the query compares it with PURCHASED's
		// ordinal passed as a string.
		Cursor cursor = mDb.query(HISTORY_TABLE, new String[] { "_id" }, "productId=? AND state=?",
				new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) }, null, null, null);
		int quantity;
		try {
			quantity = cursor.getCount();
		} finally {
			cursor.close();
		}
		// A product whose count falls to zero loses its row, so queryAllPurchasedItems lists only
		// products with at least one purchased order.
		if (quantity > 0) {
			ContentValues owned = new ContentValues();
			owned.put("_id", productId);
			owned.put("quantity", quantity);
			mDb.replace(PURCHASED_TABLE, null, owned);
		} else {
			mDb.delete(PURCHASED_TABLE, "_id=?", new String[] { productId });
		}
		return quantity;
	}

	/**
	 * The owned products; column "_id" is the product id.
	 */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_TABLE, new String[] { "_id", "quantity" }, null, null, null, null, null);
	}
}
