/*
 * Plain holder for a grid view record that belongs to one smart app and one user. The accessors
 * read or write the fields directly.
 */
package com.weltavia.servermodel;

public class GridView
{
	private long gridViewId;
	/**
	 * The grid view data is kept as a single string, and this class does not parse it.
	 */
	private String gridViewData;
	private long smartAppId;
	private long userId;
	
	public long getSmartAppId()
	{
		return smartAppId;
	}
	public void setSmartAppId(long smartAppId)
	{
		this.smartAppId = smartAppId;
	}
	public long getUserId()
	{
		return userId;
	}
	public void setUserId(long userId)
	{
		this.userId = userId;
	}
	public String getGridViewData()
	{
		return gridViewData;
	}
	public void setGridViewData(String gridViewData)
	{
		this.gridViewData = gridViewData;
	}
	public long getGridViewId()
	{
		return gridViewId;
	}
	public void setGridViewId(long gridViewId)
	{
		this.gridViewId = gridViewId;
	}
	
	
}
