/*
 * Reads the attachment rows of one main item from smartitems, joined to smartapps for the app's
 * unique id, and turns each into an AttachmentsListDetails, most recently modified first. Each
 * entry also gets a queued file path as its thumbnail URL. It also gets a flag telling whether a
 * thumbnail file exists in the current zone's cache.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.AttachmentsListDetails;
import com.weltavia.clientmodel.Constants;
import com.weltavia.service.Configuration;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class AttachmentsRepo extends SyncBaseRepo {

	public List<AttachmentsListDetails> getAttachmentsList(String mainItemId) {

		// Attachments are picked by comparing itemtype with the ATTACHMENT enum ordinal, so
		// reordering Constants.ItemType changes which rows match. The left join keeps attachments
		// with no matching app row, leaving column 8 null.
		String query = "select s.id, s.createdby, s.modifiedby, s.name, s.description, s.createddate , s.modifieddate, s.smartapp, sa.uniqueid from "
				+ "smartitems"
				+ " s  left join smartapps sa on sa.id = s.smartapp"
				+ " where s.mainitemid = ?"
				+ " and itemtype = "
				+ Constants.ItemType.ATTACHMENT.ordinal()
				+ " collate nocase order by s.modifieddate desc ";
		SQLiteDatabase db = getReadableDb();
		Cursor cursor = db.rawQuery(query,
				new String[] { String.valueOf(mainItemId) });
		if(cursor != null){
			cursor.moveToFirst();
		}

		List<AttachmentsListDetails> list = new LinkedList<AttachmentsListDetails>();

		try {
			if (cursor.moveToFirst()) {
				do {

					AttachmentsListDetails details = new AttachmentsListDetails();

					String id = cursor.getString(0);
					details.setId(id);
					details.setCreatedBy(cursor.getString(1));
					details.setModifiedBy(cursor.getString(2));
					String name = cursor.getString(3);
					details.setName(name);
					details.setDescription(cursor.getString(4));

					details.setCreatedOn(cursor.getLong(5));
					details.setModifiedOn(cursor.getLong(6));
					details.setSmartAppId(cursor.getInt(7));
					details.setSmartAppUniqueId(cursor.getString(8));
					details.setItemType(Constants.ItemType.ATTACHMENT);

					// The thumbnail URL points at the queued file path for the item id, while the
					// existence check below looks at the zone thumbnail cache.
					details.setThumbnailUrl(Configuration
							.getQueuedFilePath(cursor.getString(0)));

					details.setFileExistsOnDevice(fileExists(id));
					
					// names without an extension have no suffix
					int dotIndex = name.lastIndexOf(".");
					String fileSuffix = dotIndex >= 0 ? name.substring(dotIndex) : "";
					
					// Only .jpg names, matched without regard to case, get a file type icon:
					// "Photo.JPG" yields ".JPG" and matches, while other suffixes leave the icon
					// unset.
					if(fileSuffix.equalsIgnoreCase(".jpg")){
						details.setItemFileTypeImgSrc("img/extensions-32px/jpg.png");
					}
					list.add(details);

				} while (cursor.moveToNext());
			}

		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Checks the current zone's thumbnail cache path for this id.
	 */
	public boolean fileExists(String id) {
		String filepath = Configuration.getCurrentZoneThumbnailCache(id);
		File f = new File(filepath);

		return f.exists();
	}

	@Override
	public String getTableName() {
		return null;
	}

}
