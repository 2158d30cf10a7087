/*
 * Reads transmitter rows from the transmitters table in two forms: a paged list of
 * ClientTransmitter objects joined to content pages and project location items, and a plain list
 * of transmitter ids.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientTransmitter;
import com.weltavia.iqmobile.IQUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TransmittersRepo extends SyncBaseRepo{

	@SuppressWarnings("unused")
	private static final String TAG = TransmittersRepo.class.getSimpleName();
	
	private static final String TABLE_NAME = "transmitters";
	
	private static final String KEY_TRANSMITTER_ID = "transmitterid";
	private static final String KEY_DATE_ADDED = "dateadded";
	private static final String KEY_SKETCH_ID = "sketchid";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_BATTERY_STRENGTH = "batterystrength";
	private static final String KEY_PLACED_BY = "placedby";
	private static final String KEY_CO_ORDINATES = "coordinates";
	private static final String KEY_TYPE = "type";

	@Override
	public String getTableName() {
		return TABLE_NAME;		
	}
	
	/**
	 * The inner joins leave out any transmitter whose sketch has no content page, or whose page
	 * has no location item.
	 */
	public List<ClientTransmitter> getTransmittersList(String sketchId, long locationId, int pageIndex, int recordsPerPage){
		String sqlQuery = String.format("select tr.transmitterid, tr.sketchid, tr.coordinates,"
				+ " tr.batterystrength, tr.lastscanned,  cp.contentuniqueid, pl.uniqueid,"
				+ " pl.mdtext from transmitters tr "
				+ " join contentpages cp on cp.uniqueid = tr.sketchid "
				+ " join projectlocationitems pl on lower(pl.contentguid) = lower(cp.contentuniqueid) ");
		
		// "1 = 1" lets each branch append "and ..." without tracking whether a condition came
		// before.
		String whereClause = "where 1 = 1 ";
		// locationId 0 with a sketchId keeps only that sketch. A positive locationId with a
		// non-empty sketchId keeps every other sketch and does not filter by project. A positive
		// locationId alone keeps that project. Any other combination adds no filter.
		if (locationId == 0 && sketchId != null)
			whereClause += String.format("and lower(tr.sketchid) = lower('%s') ", sketchId);
		else if (locationId > 0 && sketchId != null && sketchId.length() > 0)
			whereClause += String.format("and lower(tr.sketchid) != lower('%s') ", sketchId);
        else if (locationId > 0)
            whereClause += String.format("and pl.projectid = %d ", locationId);
		
		sqlQuery += (whereClause); 
		
		// recordsPerPage 0 returns every row. pageIndex is a row offset, so pageIndex 20 with
		// recordsPerPage 10 returns rows 21 to 30.
		if (recordsPerPage != 0)
			sqlQuery += String.format("limit %d, %d ", pageIndex, recordsPerPage);
		
		final Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		List<ClientTransmitter> clientTransmitters = new LinkedList<ClientTransmitter>();
		if (cursor != null){
			try{
				if (cursor.moveToFirst()) {
					do {
						ClientTransmitter clientTransmitter = new ClientTransmitter();
						clientTransmitter.setAnchorId(cursor.getString(0));
						clientTransmitter.setSketchId(cursor.getString(1));
						clientTransmitter.setCoordinates(cursor.getString(2));
						clientTransmitter.setBatteryStrength(cursor.getInt(3));
						// The last-scanned value is stored as a long and handed to callers as a
						// date string.
						clientTransmitter.setLastScanned(IQUtils.convertToDateString(cursor.getLong(4)));
						clientTransmitter.setContentGuid(cursor.getString(5));
						// The location id comes from the location item's uniqueid, and the
						// location text comes from its mdtext.
						clientTransmitter.setLocationId(cursor.getString(6));
						clientTransmitter.setLocation(cursor.getString(7));
						clientTransmitters.add(clientTransmitter);
					} while (cursor.moveToNext());
				}
			}finally{
				cursor.close();	
			}			
		}		
		return clientTransmitters;
	}
	
	public List<String> getTransmitterBeaconIds(){
		List<String> transmitterIds = new ArrayList<String>();
		// When there is no readable database, an empty list is returned before any query runs.
		if (getReadableDb() == null) return transmitterIds;
		
		String sqlQuery = String.format("select %s from %s", KEY_TRANSMITTER_ID, TABLE_NAME);
		
		final Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		if (cursor != null){
			try{
				if (cursor.moveToFirst()){
					do {
						transmitterIds.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}finally{
				cursor.close();
			}
		}
		return transmitterIds;
	}
}
