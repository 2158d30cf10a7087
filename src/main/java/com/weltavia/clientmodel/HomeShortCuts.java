/*
 * Describes one home-screen shortcut whose values are fixed by the constructor, since there are no
 * setters. It serializes them together with a badge flag derived from the badge count.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class HomeShortCuts implements IResult {

    private String id;
    private String text;
    private String imgSrc;
    private String type;
    private boolean showBadge;
    private Integer badgeText;

    public HomeShortCuts(String id, String text, String imgSrc, String type, Integer badgeText) {
        this.id = id;
        this.text = text;
        this.imgSrc = imgSrc;
        this.type = type;
        this.badgeText = badgeText;
        // The comparison unboxes badgeText, so it must not be null. A value of 3 gives showBadge
        // true, while 0 or -1 gives false.
        this.showBadge = badgeText > 0;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", this.id);
        jsonObject.put("text", this.text);
        jsonObject.put("imgSrc", this.imgSrc);
        jsonObject.put("type", this.type);
        jsonObject.put("showBadge", this.showBadge);
        jsonObject.put("badgeText", this.badgeText);

        return jsonObject;
    }
}
