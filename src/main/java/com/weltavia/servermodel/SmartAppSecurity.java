/*
 * Describes one permission entry, scoped by smart app id, collection id, custom role id and stage.
 * It carries read, write and delete flags plus a sub-item flag and a reference name. Each flag is
 * stored as an int with no range check, and the class does not interpret any of the values. It
 * consists only of get/set pairs, one per field.
 */
package com.weltavia.servermodel;

public class SmartAppSecurity
{
    private long smartAppId;
    private String collectionId;
    private String customRoleId;
    /**
     * A free-form string. Nothing here limits which stage names are allowed.
     */
    private String stage;
    /**
     * canRead, canWrite and canDelete are separate ints. Setting one never implies or clears
     * another, so callers must set each of them.
     */
    private int canRead;
    private int canWrite;
    /**
     * An int flag like the permission fields. The class does not act on it.
     */
    private int isSubItem;
    private String referenceName;
    private int canDelete;

    public long getSmartAppId()
    {
        return smartAppId;
    }

    public void setSmartAppId(long smartAppId)
    {
        this.smartAppId = smartAppId;
    }

    public String getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(String collectionId)
    {
        this.collectionId = collectionId;
    }

    public String getCustomRoleId()
    {
        return customRoleId;
    }

    public void setCustomRoleId(String customRoleId)
    {
        this.customRoleId = customRoleId;
    }

    public String getStage()
    {
        return stage;
    }

    public void setStage(String stage)
    {
        this.stage = stage;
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

    public int getIsSubItem()
    {
        return isSubItem;
    }

    public void setIsSubItem(int isSubItem)
    {
        this.isSubItem = isSubItem;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    public int getCanDelete()
    {
        return canDelete;
    }

    public void setCanDelete(int canDelete)
    {
        this.canDelete = canDelete;
    }
}
