package com.weltavia.servermodel;

import com.weltavia.clientmodel.IResult;

import org.json.JSONObject;

/**
 * A zone the user has signed in to: site name, user, url, zone id, session and version.
 */
public class Zone implements IResult {
    private String id;
    private String name;
    private String userName;
    private String passWord;
    private String url;
    private String session;
    private String version;
    private String packageUrl;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    /**
     * Names the zone folder: "<user>_<zone name>" in lower case, where <user> is the user name with
     * everything but letters, digits and spaces removed (the same cleaning lastloggedin.txt uses
     * for its user field). User "Ann.Lee@alpha.zone" on zone "alpha.zone" gives
     * "annleealphazone_alpha.zone". The user part holds no "_", so LiveLink can split the folder
     * name back into user and zone host at the first "_". The result is stored as the first field
     * of lastloggedin.txt and read back in lower case, so it is lower case here too.
     */
    public String generateAppzoneId() {
        String user = userName.replaceAll("[^A-Za-z0-9 ]", "");
        return String.format("%s_%s", user, name).toLowerCase();
    }

    /**
     * Uses the keys of the zone object the web page passes to SiteHandler.addSite. The password
     * is left out.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ZoneId", id);
        jsonObject.put("SiteName", name);
        jsonObject.put("UserName", userName);
        jsonObject.put("SiteURL", url);
        jsonObject.put("Session", session);
        jsonObject.put("Version", version);
        jsonObject.put("HilPackageUrl", packageUrl);
        return jsonObject;
    }
}
