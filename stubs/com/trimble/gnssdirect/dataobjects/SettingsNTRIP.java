// Stand-in for the Trimble GNSS SDK's NTRIP caster login: mount point, user name and password.
package com.trimble.gnssdirect.dataobjects;

public class SettingsNTRIP {

    private final String mountPoint;
    private final String userName;
    private final String password;

    public SettingsNTRIP(String mountPoint, String userName, String password) {
        this.mountPoint = mountPoint;
        this.userName = userName;
        this.password = password;
    }
}
