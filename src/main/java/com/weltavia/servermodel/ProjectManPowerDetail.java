/*
 * Holds one company's manpower record on a project: flat fields with get/set pairs, plus a list of
 * per-category entries built from the inner Category class. The category list is created with the
 * object and grows only through setCategory, while getCategories hands back that same list. Two
 * accessor pairs, getManPoweId/setManPoweId and getManPowerId/setManPowerId, read and write the
 * one manPowerId field. Apart from the list, no method checks, derives or combines values; each
 * setter stores what it is given.
 */
package com.weltavia.servermodel;

import java.util.ArrayList;

public class ProjectManPowerDetail
{
    private long companyId;
    /**
     * Shared by both the ManPowe and ManPower accessor pairs, so a write through either pair is
     * seen by both getters.
     */
    private String manPowerId;
    private long createdBy;
    private long createdOn;
    private int manPowerStatus;
    private String companyColor;
    private int manPowerType;
    private long modifiedBy;
    private long modifiedOn;
    private long projectId;
    private int status;
    private String type;
    private String companyName;
    private String companyThumbnail;
    private String comment;
    /**
     * Stored as given: nothing in this class sums resourceNumber over the categories to fill this.
     */
    private int totalResources;
    /**
     * Stored as given, like totalResources: it is not computed from the category durations.
     */
    private float totalHours;
    /**
     * canCreate and canVerify are ints rather than booleans, and their setters accept any int.
     */
    private int canCreate;
    private int canVerify;
    private String tradeName;
    private long asOn;

    /**
     * No setter replaces this list, so through these methods it starts empty and stays the same
     * ArrayList instance for the life of the object.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    /**
     * Non-static inner class, so each Category needs an enclosing instance and must be created as
     * detail.new Category(). It holds its own copy of its fields with no link back to totals in
     * the outer record.
     */
    public class Category
    {
        private int resourceNumber;
        /**
         * A float, like totalHours. Adding many durations in float can lose precision in the low
         * digits.
         */
        private float duration;
        private String categoryId;
        private String categoryName;
        private String rtlsChangeReason;

        public int getResourceNumber()
        {
            return resourceNumber;
        }

        public void setResourceNumber(int resourceNumber)
        {
            this.resourceNumber = resourceNumber;
        }

        public float getDuration()
        {
            return duration;
        }

        public void setDuration(float duration)
        {
            this.duration = duration;
        }

        public String getCategoryId()
        {
            return categoryId;
        }

        public void setCategoryId(String categoryId)
        {
            this.categoryId = categoryId;
        }

        public String getCategoryName()
        {
            return categoryName;
        }

        public void setCategoryName(String categoryName)
        {
            this.categoryName = categoryName;
        }

        public String getRtlsChangeReason()
        {
            return rtlsChangeReason;
        }

        public void setRtlsChangeReason(String rtlsChangeReason)
        {
            this.rtlsChangeReason = rtlsChangeReason;
        }
    }


    public long getCompanyId()
    {
        return companyId;
    }

    public void setCompanyId(long companyId)
    {
        this.companyId = companyId;
    }

    /**
     * Returns the same field as getManPowerId.
     */
    public String getManPoweId()
    {
        return manPowerId;
    }

    /**
     * Writes the same field as setManPowerId, so whichever setter runs last decides the value.
     */
    public void setManPoweId(String manPowerId)
    {
        this.manPowerId = manPowerId;
    }

    public long getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(long createdBy)
    {
        this.createdBy = createdBy;
    }

    public String getManPowerId()
    {
        return manPowerId;
    }

    public void setManPowerId(String manPowerId)
    {
        this.manPowerId = manPowerId;
    }

    public long getCreatedOn()
    {
        return createdOn;
    }

    public void setCreatedOn(long createdOn)
    {
        this.createdOn = createdOn;
    }

    public int getManPowerStatus()
    {
        return manPowerStatus;
    }

    public void setManPowerStatus(int manPowerStatus)
    {
        this.manPowerStatus = manPowerStatus;
    }

    public String getCompanyColor()
    {
        return companyColor;
    }

    public void setCompanyColor(String companyColor)
    {
        this.companyColor = companyColor;
    }

    public int getManPowerType()
    {
        return manPowerType;
    }

    public void setManPowerType(int manPowerType)
    {
        this.manPowerType = manPowerType;
    }

    /**
     * Returns the live list, not a copy: adding to or removing from it changes this record
     * directly.
     */
    public ArrayList<Category> getCategories()
    {
        return categories;
    }

    public long getAsOn()
    {
        return asOn;
    }

    public void setAsOn(long asOn)
    {
        this.asOn = asOn;
    }

    /**
     * Appends rather than replaces. Calling it twice with the same Category stores two references,
     * e.g. list size goes 0 → 1 → 2. A null argument is stored as a null element, because
     * ArrayList accepts nulls.
     */
    public void setCategory(Category category)
    {
        this.categories.add(category);
    }

    public long getModifiedBy()
    {
        return modifiedBy;
    }

    public void setModifiedBy(long modifiedBy)
    {
        this.modifiedBy = modifiedBy;
    }

    public long getModifiedOn()
    {
        return modifiedOn;
    }

    public void setModifiedOn(long modifiedOn)
    {
        this.modifiedOn = modifiedOn;
    }

    public long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(long projectId)
    {
        this.projectId = projectId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public int getTotalResources()
    {
        return totalResources;
    }

    public void setTotalResources(int totalResources)
    {
        this.totalResources = totalResources;
    }

    public float getTotalHours()
    {
        return totalHours;
    }

    public void setTotalHours(float totalHours)
    {
        this.totalHours = totalHours;
    }

    public int getCanCreate()
    {
        return canCreate;
    }

    public void setCanCreate(int canCreate)
    {
        this.canCreate = canCreate;
    }

    public int getCanVerify()
    {
        return canVerify;
    }

    public void setCanVerify(int canVerify)
    {
        this.canVerify = canVerify;
    }

    public String getTradeName()
    {
        return tradeName;
    }

    public void setTradeName(String tradeName)
    {
        this.tradeName = tradeName;
    }

    public String getCompanyThumbnail()
    {
        return companyThumbnail;
    }

    public void setCompanyThumbnail(String companyThumbnail)
    {
        this.companyThumbnail = companyThumbnail;
    }
}
