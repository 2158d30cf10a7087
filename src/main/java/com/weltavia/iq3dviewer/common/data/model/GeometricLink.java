/*
 * Markup record extended with the id and type of the item it links to. toJson starts from the base
 * markup JSON and overwrites the shared fields with this object's values, adding the link fields.
 */
package com.weltavia.iq3dviewer.common.data.model;

import com.weltavia.clientmodel.ClientGeometricMarkup;

import org.json.JSONObject;

public class GeometricLink extends ClientGeometricMarkup {
    private String linkId;
    private short linkType;

    public GeometricLink()
    {
        super();
    }

    public String getLinkId() {
        return linkId;
    }

    public short getLinkType() {
        return linkType;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public void setLinkType(short linkType) {
        this.linkType = linkType;
    }

    @Override
    public JSONObject toJson() throws Exception
    {
        JSONObject json = super.toJson();
        // The id is upper-cased, so uniqueId must be non-null.
        json.put("id", this.uniqueId.toUpperCase());
        json.put("parentId", this.parentId);
        json.put("markupJson", this.markupJson);
        json.put("version", this.version);
        json.put("type",this.type);
        json.put("viewerType", this.viewerType);
        json.put("linkid", this.linkId);
        json.put("linkType", this.linkType);
        return json;
    }
}
