/*
 * Plain holder for a record: its scope id, item id and row object.
 */
package com.weltavia.servermodel;

import org.json.JSONObject;

public class DependantRecordData
{

	String scopeId;
	String itemId;
	/**
	 * The row is stored by reference. Changes made through the object returned by getObjectRow
	 * therefore show up in this holder.
	 */
	JSONObject objectRow;

	public String getScopeId()
	{
		return scopeId;
	}

	public void setScopeId(String scopeId)
	{
		this.scopeId = scopeId;
	}

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public JSONObject getObjectRow()
	{
		return objectRow;
	}

	public void setObjectRow(JSONObject objectRow)
	{
		this.objectRow = objectRow;
	}

}
