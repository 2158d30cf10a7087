/*
 * Describes a file or item that is tracked by an MD5 hash. The holder stores the hash string, a
 * stream id and a HashType category. setType has two overloads: one takes the enum directly, and
 * the other turns a numeric type id into the enum through HashType.fromInteger.
 */
package com.weltavia.servermodel;

public class Md5HashItem
{

	public enum DownloadStatus
	{
		FAILURE,
		INSYNC,
		SUCCESS
	}
	
	
	public enum HashType
	{
		PROJECTTHUMBNAIL, SMARTITEM, ATTACHMENT, SMARTAPP, SYMBOLS, FILEMDTHUMBNAIL,CHECKLISTIMAGES,CLIPPEDIMAGE,PRIVATESYMBOLS, SKETCHREFERENCES,HASH_MB_TILES,BIM_FILES,CONTENT_PAGES, TEAM_THUMBANAILS,VIEW_POINT_THUMBNAILS,FILE_MD,DRAWINGLOG,PROJECT_INFO_THUMBNAIL,STA_CATEGORY_ATTACHMENTS, USER_BADGE;
		
		/**
		 * Maps 0 through 19 to the constants in their declared order; for example, 7 gives
		 * CLIPPEDIMAGE and 19 gives USER_BADGE. Any other value, such as -1 or 20, returns null. A
		 * constant added to the enum is not reachable from a number until a matching case is added
		 * here.
		 */
		public static HashType fromInteger(int x) 
		{
	        	switch(x) {
	        	case 0:
	        		return PROJECTTHUMBNAIL;
	        	case 1:
	        		return SMARTITEM;
	        	case 2:
	        		return ATTACHMENT;
	        	case 3:
	        		return SMARTAPP;
	        	case 4:
	        		return SYMBOLS;
	        	case 5:
	        		return FILEMDTHUMBNAIL;
	        	case 6:
	        		return CHECKLISTIMAGES;
	        	case 7:
	        		return CLIPPEDIMAGE;
	        
	        	case 8:
	        		return PRIVATESYMBOLS;
	        	case 9:
	        		return SKETCHREFERENCES;
	        	case 10:
	        		return HASH_MB_TILES;
	        	case 11:
	        		return BIM_FILES;
	        	case 12:
	        		return CONTENT_PAGES;
	        	case 13:
	        		return TEAM_THUMBANAILS;
	        	case 14:
	        		return VIEW_POINT_THUMBNAILS;
	        	case 15:
	        		return FILE_MD;
	        	case 16:
	        		return DRAWINGLOG;
	        	case 17:
	        		return PROJECT_INFO_THUMBNAIL;
	        	case 18:
	        		return STA_CATEGORY_ATTACHMENTS;
	        	case 19:
					return USER_BADGE;
				default:
					return null;
				}
	    	} 	
	}
	
	private String md5Hash;
	private String streamId;
	private HashType type;

	
	public Md5HashItem()
	{
		super();
		
	}
	
	public HashType getType()
	{
		return type;
	}
	
	public void setType(HashType type)
	{
		this.type = type;
	}

	public void setType(int typeId)
	{
		// An id outside 0 to 19 stores a null type, so getType can then return null.
		this.type = HashType.fromInteger(typeId);
	}
	
	public String getMd5Hash()
	{
		return md5Hash;
	}

	public void setMd5Hash(String md5Hash)
	{
		this.md5Hash = md5Hash;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public void setStreamId(String streamId)
	{
		this.streamId = streamId;
	}

}
