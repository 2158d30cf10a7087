/*
 * Binds a task string to a custom role within one smart app. The class has three independent
 * get/set pairs and no validation, so null strings are stored as given.
 */
package com.weltavia.servermodel;

public class SmartAppTask
{
    private long smartAppId;
    private String customRoleId;
    private String task;

    public long getSmartAppId()
    {
        return smartAppId;
    }

    public void setSmartAppId(long smartAppId)
    {
        this.smartAppId = smartAppId;
    }

    public String getCustomRoleId()
    {
        return customRoleId;
    }

    public void setCustomRoleId(String customRoleId)
    {
        this.customRoleId = customRoleId;
    }

    public String getTask()
    {
        return task;
    }

    public void setTask(String task)
    {
        this.task = task;
    }
}
