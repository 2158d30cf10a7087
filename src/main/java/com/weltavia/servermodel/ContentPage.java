/*
 * Plain holder for one page of a content stream. It links the page to its content, stream and
 * parent ids, and records its page numbers, file paths and flags. Every accessor simply reads or
 * writes its field.
 */
package com.weltavia.servermodel;

public class ContentPage
{
	private String	contentId;
	private String	contentStreamId;
	private String	contentPageUniqueId;
	/**
	 * This is one of two separate page numbers. Nothing here ties it to contentPageNumber, so
	 * callers must set each of them.
	 */
	private int		actualPageNumber;
	private int		contentPageNumber;
	/**
	 * The boolean status is read through isStatus and is false until set.
	 */
	private boolean	status;
	/**
	 * The paths are stored exactly as given; nothing here resolves or checks them.
	 */
	private String	path;
	private String	thumbnailPath;
	/**
	 * The flag is kept as an int and stored without range checks; it is 0 on a new instance.
	 */
	private int		isDeleted;
	/**
	 * Also an int flag with no checks.
	 */
	private int		isContent;
	private String	parentId;

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getContentStreamId()
	{
		return contentStreamId;
	}

	public void setContentStreamId(String contentStreamId)
	{
		this.contentStreamId = contentStreamId;
	}

	public String getContentPageUniqueId()
	{
		return contentPageUniqueId;
	}

	public void setContentPageUniqueId(String contentPageUniqueId)
	{
		this.contentPageUniqueId = contentPageUniqueId;
	}

	public int getActualPageNumber()
	{
		return actualPageNumber;
	}

	public void setActualPageNumber(int actualPageNumber)
	{
		this.actualPageNumber = actualPageNumber;
	}

	public int getContentPageNumber()
	{
		return contentPageNumber;
	}

	public void setContentPageNumber(int contentPageNumber)
	{
		this.contentPageNumber = contentPageNumber;
	}

	public boolean isStatus()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getThumbnailPath()
	{
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath)
	{
		this.thumbnailPath = thumbnailPath;
	}

	public int getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(int isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	public int getIsContent()
	{
		return isContent;
	}

	public void setIsContent(int isContent)
	{
		this.isContent = isContent;
	}

	public String getParentId()
	{
		return parentId;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}
}
