/*
 * Describes what a user may do with an item and serializes it into one JSON object. It covers
 * write access, lock state, whether the item is new, the page mode and save actions, plus a nested
 * state object for each of five tabs. Callers fill it through setters, and toJson then asks each
 * tab state for its own JSON.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ItemSecurity implements IResult{
    /**
     * The defaults are writable, unlocked, not new and saveActions 1; these apply unless a setter
     * overrides them.
     */
    private boolean canWrite = true;
    private boolean isLocked = false;
    private boolean isNew = false;
    /**
     * lockedUser and pageMode start null and are then left out of the JSON, because org.json
     * removes a key put with null.
     */
    private String lockedUser;
    private String pageMode;
    private int saveActions = 1;
    private TabState attachments;
    private TabState comments;
    private TabState links;
    private TabState subItems;
    private TabState workflow;

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getLockedUser() {
        return lockedUser;
    }

    public void setLockedUser(String user) {
        lockedUser = user;
    }

    public String getPageMode() {
        return pageMode;
    }

    public void setPageMode(String mode) {
        pageMode = mode;
    }

    public int getSaveActions() {
        return saveActions;
    }

    public void setSaveActions(int saveActions) {
        this.saveActions = saveActions;
    }

    public TabState getAttachments() {
        return attachments;
    }

    public void setAttachments(TabState attachments) {
        this.attachments = attachments;
    }

    public TabState getComments() {
        return comments;
    }

    public void setComments(TabState comments) {
        this.comments = comments;
    }

    public TabState getLinks() {
        return links;
    }

    public void setLinks(TabState links) {
        this.links = links;
    }

    public TabState getSubItems() {
        return subItems;
    }

    public void setSubItems(TabState subItems) {
        this.subItems = subItems;
    }

    public TabState getWorkflow() {
        return workflow;
    }

    public void setWorkflow(TabState workflow) {
        this.workflow = workflow;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject data = new JSONObject();

        data.put("canWrite", this.canWrite);
        data.put("isLocked", this.isLocked);
        data.put("isNew", this.isNew);
        data.put("lockedUser", this.lockedUser);
        data.put("pageMode", this.pageMode);
        data.put("saveActions", this.saveActions);

        // All five tab states must be set before toJson runs, because toJson is called on each of
        // them without a null check. Any exception they throw propagates to the caller.
        data.put("attachments", this.attachments.toJson());
        data.put("comments", this.comments.toJson());
        data.put("links", this.links.toJson());
        data.put("subItems", this.subItems.toJson());
        data.put("workflow", this.workflow.toJson());

        return data;

    }
}
