/*
 * Plain mutable holder for a checklist template record. Each private field has a getter and setter
 * that read or write it directly, with no checks. Unset fields keep Java's defaults: null for
 * strings and 0 for numbers.
 */
package com.weltavia.servermodel;

public class CheckListTemplate
{
	private String iconUrl;
	/**
	 * This flag is kept as an int rather than a boolean, and setIsActive stores any int it is
	 * given unchanged.
	 */
	private int isActive;
	/**
	 * This string identifier is separate from the numeric templateId field, and this class does
	 * not tie the two together.
	 */
	private String templateUniqueId;
	private String uniqueId;
	/**
	 * Held as a String here, while smartappInstanceId is a long.
	 */
	private String smartAppId;
	/**
	 * Also an int that is stored as given; it reads 0 until it is set.
	 */
	private int isMainItem;
	private String iconId;
	private String name;
	private long smartappInstanceId;
	private long templateId;
	private long source;
	/**
	 * Also an int and not checked; a new instance reports 0 here.
	 */
	private int isActiveVersion;
	
	public String getIconUrl()
	{
		return iconUrl;
	}
	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}
	public int getIsActive()
	{
		return isActive;
	}
	public void setIsActive(int isActive)
	{
		this.isActive = isActive;
	}
	public String getTemplateUniqueId()
	{
		return templateUniqueId;
	}
	public void setTemplateUniqueId(String templateUniqueId)
	{
		this.templateUniqueId = templateUniqueId;
	}
	public String getUniqueId()
	{
		return uniqueId;
	}
	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	public String getSmartAppId()
	{
		return smartAppId;
	}
	public void setSmartAppId(String smartAppId)
	{
		this.smartAppId = smartAppId;
	}
	public int getIsMainItem()
	{
		return isMainItem;
	}
	public void setIsMainItem(int isMainItem)
	{
		this.isMainItem = isMainItem;
	}
	public long getSmartappInstanceId()
	{
		return smartappInstanceId;
	}
	public void setSmartappInstanceId(long smartappInstanceId)
	{
		this.smartappInstanceId = smartappInstanceId;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getIconId()
	{
		return iconId;
	}
	public void setIconId(String iconId)
	{
		this.iconId = iconId;
	}
	public long getTemplateId()
	{
		return templateId;
	}
	public void setTemplateId(long templateId)
	{
		this.templateId = templateId;
	}
	public long getSource()
	{
		return source;
	}
	public void setSource(long source)
	{
		this.source = source;
	}
	public int getIsActiveVersion()
	{
		return isActiveVersion;
	}
	public void setIsActiveVersion(int isActiveVersion)
	{
		this.isActiveVersion = isActiveVersion;
	}
}
