/*
 * Plain holder for details that link one smart app to another through forAppId. The fields are
 * package-private and are reached through simple accessors.
 */
package com.weltavia.servermodel;

public class DependantAppDetails
{
	String smartAppId;
	/**
	 * The fields list and the columns are kept as raw strings; this class does not parse or check
	 * them.
	 */
	String fieldsArray;
	String columns;
	String hash;
	String forAppId;

	public String getFieldsArray()
	{
		return fieldsArray;
	}

	public void setFieldsArray(String fieldsArray)
	{
		this.fieldsArray = fieldsArray;
	}

	public String getColumns()
	{
		return columns;
	}

	public void setColumns(String columns)
	{
		this.columns = columns;
	}

	public String getSmartAppId()
	{
		return smartAppId;
	}

	public void setSmartAppId(String smartAppId)
	{
		this.smartAppId = smartAppId;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public String getForAppId()
	{
		return forAppId;
	}

	public void setForAppId(String forAppId)
	{
		this.forAppId = forAppId;
	}
}
