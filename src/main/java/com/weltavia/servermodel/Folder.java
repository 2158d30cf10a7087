/*
 * Mutable model of a folder: its ids, name, path, owning project and smart app, a security string,
 * and per-folder permission values. The permission values are six ints that only the setters fill
 * in. The accessors read or write the fields directly and do no checks.
 */
package com.weltavia.servermodel;

public class Folder
{

	private long	id;
	private String	name;
	private String	path;
	private long	project;
	private String	mdSecurity;
	private long	smartapp;
	/**
	 * The permission values are ints, not booleans, and they stay 0 unless a setter is called. The
	 * six-argument constructor leaves them at 0.
	 */
	private int		canRead;
	private int		canWrite;
	private int		canCreateItems;
	private int		canReadSubItems;
	private int		canWriteSubItems;
	private int		canCreateSubItems;
	/**
	 * This string id is separate from the numeric id, and neither constructor sets it.
	 */
	private String	folderUId;




	/**
	 * Leaves every field at its default: 0 for the numbers and null for the strings.
	 */
	public Folder()
	{
	}

	/**
	 * The id and smartapp parameters are ints that are widened into long fields. For example,
	 * passing id 42 stores 42L. Values beyond the int range can only be set through setId and
	 * setSmartapp.
	 */
	public Folder(int id, String name, String path, long project,
		String mdSecurity, int smartapp)
	{
		// This calls Object's constructor, which has no effect.
		super();
		this.id = id;
		this.name = name;
		this.path = path;
		this.project = project;
		this.mdSecurity = mdSecurity;
		this.smartapp = smartapp;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getProject()
	{
		return project;
	}

	public void setProject(long project)
	{
		this.project = project;
	}

	public String getMdSecurity()
	{
		return mdSecurity;
	}

	public void setMdSecurity(String mdSecurity)
	{
		this.mdSecurity = mdSecurity;
	}

	public long getSmartapp()
	{
		return smartapp;
	}

	public void setSmartapp(long smartapp)
	{
		this.smartapp = smartapp;
	}

	public int getCanRead()
	{
		return canRead;
	}

	public void setCanRead(int canRead)
	{
		this.canRead = canRead;
	}

	public int getCanWrite()
	{
		return canWrite;
	}

	public void setCanWrite(int canWrite)
	{
		this.canWrite = canWrite;
	}

	public int getCanCreateItems()
	{
		return canCreateItems;
	}

	public void setCanCreateItems(int canCreateItems)
	{
		this.canCreateItems = canCreateItems;
	}

	public int getCanReadSubItems()
	{
		return canReadSubItems;
	}

	public void setCanReadSubItems(int canReadSubItems)
	{
		this.canReadSubItems = canReadSubItems;
	}

	public int getCanWriteSubItems()
	{
		return canWriteSubItems;
	}

	public void setCanWriteSubItems(int canWriteSubItems)
	{
		this.canWriteSubItems = canWriteSubItems;
	}

	public int getCanCreateSubItems()
	{
		return canCreateSubItems;
	}

	public void setCanCreateSubItems(int canCreateSubItems)
	{
		this.canCreateSubItems = canCreateSubItems;
	}

	public String getFolderUId()
	{
		return folderUId;
	}

	public void setFolderUId(String folderUId)
	{
		this.folderUId = folderUId;
	}

}
