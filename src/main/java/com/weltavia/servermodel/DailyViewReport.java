/*
 * Carries one report row together with up to three nested records of who sent it back, verified it
 * or reviewed it. The nested DVRUserInfo objects are reached only through the report's getters and
 * setters, and each stays null until its setter is called. Status and permission values are plain
 * ints, and company id, name and color sit beside them.
 */
package com.weltavia.servermodel;

/**
 * A daily view report scheduled for the user to review or verify. canReview, canVerify and status
 * are stored ints; createdDate is already formatted for display.
 */
public class DailyViewReport {
    /**
     * Three identifiers are kept side by side, two numeric and one text; none of them is derived
     * from another here.
     */
    private long dvrId;
    private long objectId;
    private String itemUniqueId;
    private String name;
    private String createdBy;
    /**
     * Being text, sorting by it orders characters rather than instants, unless the chosen format
     * happens to sort the same way.
     */
    private String createdDate;
    private int status;
    /**
     * Java does not accept an int as a condition, so both flags must be compared, as in
     * getCanVerify() != 0; both start at 0.
     */
    private int canVerify;
    private int canReview;
    private String comment;
    private long companyId;
    /**
     * These name and color fields belong to the report. DVRUserInfo has fields with the same
     * names, and inside that inner class the bare names refer to its own fields, not these.
     */
    private String companyName;
    private String companyColor;
    /**
     * The three DVRUserInfo fields are independent: setting one does not touch the others, and no
     * setter checks which report an instance came from.
     */
    private DVRUserInfo sentBackBy;
    private DVRUserInfo verifiedBy;
    private DVRUserInfo reviewedBy;

    public long getDvrId() {
        return dvrId;
    }

    public void setDvrId(long dvrId) {
        this.dvrId = dvrId;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getItemUniqueId() {
        return itemUniqueId;
    }

    public void setItemUniqueId(String itemUniqueId) {
        this.itemUniqueId = itemUniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCanVerify() {
        return canVerify;
    }

    public void setCanVerify(int canVerify) {
        this.canVerify = canVerify;
    }

    public int getCanReview() {
        return canReview;
    }

    public void setCanReview(int canReview) {
        this.canReview = canReview;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyColor() {
        return companyColor;
    }

    public void setCompanyColor(String companyColor) {
        this.companyColor = companyColor;
    }

    public DVRUserInfo getSentBackBy() {
        return sentBackBy;
    }

    public void setSentBackBy(DVRUserInfo sentBackBy) {
        this.sentBackBy = sentBackBy;
    }

    public DVRUserInfo getVerifiedBy() {
        return verifiedBy;
    }

    public void setVerifiedBy(DVRUserInfo verifiedBy) {
        this.verifiedBy = verifiedBy;
    }

    public DVRUserInfo getReviewedBy() {
        return reviewedBy;
    }

    public void setReviewedBy(DVRUserInfo reviewedBy) {
        this.reviewedBy = reviewedBy;
    }

    /**
     * Who sent back, verified or reviewed a report, and when. An inner (non-static) class: callers
     * create it through a DailyViewReport instance.
     */
    public class DVRUserInfo {
        /**
         * Because DVRUserInfo is an inner class, each instance keeps a hidden reference to the
         * DailyViewReport it was created from, as in report.new DVRUserInfo(). That outer report
         * can differ from the one it is later stored in.
         */
        private String userName;
        private String companyName;
        private String companyColor;
        /**
         * A String like createdDate, so its format is whatever the caller put in.
         */
        private String eventDate;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getCompanyColor() {
            return companyColor;
        }

        public void setCompanyColor(String companyColor) {
            this.companyColor = companyColor;
        }

        public String getEventDate() {
            return eventDate;
        }

        public void setEventDate(String eventDate) {
            this.eventDate = eventDate;
        }
    }
}
