/*
 * Client model for an action button, filled through setters and serialized by toJson, the only
 * place its fields are read. toJson writes each field under a key with the same name as the field.
 * Booleans default to false. String fields that were never set are left out, because org.json
 * removes a key when put is given null.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ActionButton implements IResult {
  private String name;

  private String type;

  private String id;

  private String displayName;

  private boolean shouldDisplay;

  private boolean selectLocation;

  private String destinationObjectId;

  /**
   * Set through setDependentCustomBtn and written under the key "isDependentCustomBtn".
   */
  private boolean isDependentCustomBtn;

  private String targetSmartAppName;
  private String smartAppDefinitionId;


  public void setName(String value) {
    this.name = value;
  }
  public void setType(String value) {
    this.type = value;
  }
  public void setId(String value) {
    this.id = value;
  }
  public void setDisplayName(String value) {
    this.displayName = value;
  }
  public void setShouldDisplay(boolean value) {
    this.shouldDisplay = value;
  }
  public void setSelectLocation(boolean value) {
    this.selectLocation = value;
  }
  public void setDestinationObjectId(String value) {
    this.destinationObjectId = value;
  }
  public void setDependentCustomBtn(boolean value) {
    this.isDependentCustomBtn = value;
  }
  public void setTargetSmartAppName(String value) {
    this.targetSmartAppName = value;
  }
  public void setSmartAppDefinitionId(String value) {
    this.smartAppDefinitionId = value;
  }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("name", name);
        jo.put("type", type);
        jo.put("id", id);
        jo.put("displayName", displayName);
        jo.put("shouldDisplay", shouldDisplay);
        jo.put("selectLocation", selectLocation);
        jo.put("destinationObjectId", destinationObjectId);
        jo.put("isDependentCustomBtn", isDependentCustomBtn);
        jo.put("targetSmartAppName", targetSmartAppName);
        jo.put("smartAppDefinitionId", smartAppDefinitionId);
        return jo;
    }
}
