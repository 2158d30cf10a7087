package com.weltavia.UpdateScripts.ViewModel;

/**
 * An entry of the update script register: the script class name for Android, its type and the
 * build number it updates to (toBuild, as text).
 */
public class RegisteredScript {

    private String name;
    private String type;
    private String toBuild;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToBuild() {
        return toBuild;
    }

    public void setToBuild(String toBuild) {
        this.toBuild = toBuild;
    }
}
