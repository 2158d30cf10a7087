/*
 * Holds one link record within a project. It names a source item, optionally a clipped item and a
 * page, and the target it is linked to, with file names for both sides. It also keeps a numeric
 * link type, creator and creation values, an isDefault flag and a markup id. Every member is a
 * plain get/set pair over one field, with no checks, so null strings and any int values are stored
 * as given.
 */
package com.weltavia.servermodel;

public class SketchLink
{
   private long projectId;
   /**
    * itemId and clippedItemId are separate fields. Setting one never changes the other.
    */
   private String itemId;
   private String clippedItemId;
   private String itemFileName;
   private String pageUniqueId;
   /**
    * Target identifier, paired with linkedToFileName below. Nothing here keeps the two consistent.
    */
   private String linkedTo;
   private String linkedToFileName;
   /**
    * Held as a bare int. This class neither defines nor restricts which values are meaningful.
    */
   private int linkType;
   private long createdBy;
   private long createdOn;
   /**
    * An int flag rather than a boolean, exposed as getIsDefault/setIsDefault. Any int is accepted.
    */
   private int isDefault;
   /**
    * Markup id. Note the capital U in MarkUp, which the accessor names also use.
    */
   private String markUpId;

    public String getMarkUpId()
    {
        return markUpId;
    }

    public void setMarkUpId(String markUpId)
    {
        this.markUpId = markUpId;
    }

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public String getLinkedTo()
    {
        return linkedTo;
    }

    public void setLinkedTo(String linkedTo)
    {
        this.linkedTo = linkedTo;
    }

    public String getLinkedToFileName()
    {
        return linkedToFileName;
    }

    public void setLinkedToFileName(String linkedToFileName)
    {
        this.linkedToFileName = linkedToFileName;
    }

    public String getItemFileName()
    {
        return itemFileName;
    }

    public void setItemFileName(String itemFileName)
    {
        this.itemFileName = itemFileName;
    }

    public String getPageUniqueId()
    {
        return pageUniqueId;
    }

    public void setPageUniqueId(String pageUniqueId)
    {
        this.pageUniqueId = pageUniqueId;
    }

    public String getClippedItemId()
    {
        return clippedItemId;
    }

    public void setClippedItemId(String clippedItemId)
    {
        this.clippedItemId = clippedItemId;
    }

    public int getLinkType()
    {
        return linkType;
    }

    public void setLinkType(int linkType)
    {
        this.linkType = linkType;
    }

    public long getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(long createdBy)
    {
        this.createdBy = createdBy;
    }

    public long getCreatedOn()
    {
        return createdOn;
    }

    public void setCreatedOn(long createdOn)
    {
        this.createdOn = createdOn;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(long projectId)
    {
        this.projectId = projectId;
    }
}
