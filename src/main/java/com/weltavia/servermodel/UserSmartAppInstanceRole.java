/*
 * Links a smart app instance id to a custom role id, through two plain get/set pairs. Until they
 * are set, the id defaults to 0 and the role to null.
 */
package com.weltavia.servermodel;

public class UserSmartAppInstanceRole
{
    private long smartAppInstanceId;
    private String customRoleId;

    public long getSmartAppInstanceId() {
        return smartAppInstanceId;
    }

    public void setSmartAppInstanceId(long smartAppInstanceId) {
        this.smartAppInstanceId = smartAppInstanceId;
    }

    public String getCustomRoleId() {
        return customRoleId;
    }

    public void setCustomRoleId(String customRoleId) {
        this.customRoleId = customRoleId;
    }
}
