/*
 * Reads the category id and name pairs mapped to one trade from categorytrademapping and returns
 * them as ClientTradeCategory objects; the table name is also exposed to SyncBaseRepo.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientTradeCategory;

import java.util.LinkedList;
import java.util.List;

public class TradeCategoriesRepo extends SyncBaseRepo {

	private static final String TABLE_NAME = "categorytrademapping";

	private static final String KEY_CATEGORY_ID = "categoryid";
	private static final String KEY_NAME = "categoryname";
	private static final String KEY_TRADE_ID = "tradeid";

	/**
	 * tradeId is formatted in with %d. The list is empty when no rows match or the cursor is null,
	 * and it keeps SQLite's row order because the query has no ORDER BY.
	 */
	public List<ClientTradeCategory> getTradeCategories(long tradeId) {
		String sqlQuery = String.format("SELECT %s, %s FROM %s ctm" +
						" where ctm.tradeid = %d",
				KEY_CATEGORY_ID, KEY_NAME, TABLE_NAME, tradeId);
		final Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		List<ClientTradeCategory> clientTradeCategorys = new LinkedList<ClientTradeCategory>();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						ClientTradeCategory clientTradeCategory = new ClientTradeCategory();
						clientTradeCategory.setId(cursor.getLong(0));
						clientTradeCategory.setName(cursor.getString(1));
						clientTradeCategorys.add(clientTradeCategory);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return clientTradeCategorys;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
