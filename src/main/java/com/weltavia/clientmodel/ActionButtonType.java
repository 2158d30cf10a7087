/*
 * Pairs a display name with one ActionButton and serializes both, nesting the button's own JSON
 * under "actionButton".
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ActionButtonType implements IResult {
  private String displayName;

  private ActionButton actionButton;

  public String getDisplayName() {
      return displayName; }
  public void setDisplayName(String value) {
    this.displayName = value; }

  public ActionButton getActionButton(){
      return actionButton;
  }
  public void setActionButton(ActionButton value) {
      actionButton = value; }

    /**
     * The button must be set before this is called, or actionButton.toJson() throws a
     * NullPointerException.
     */
    @Override
    public JSONObject toJson() throws Exception {

        JSONObject jo = new JSONObject();
        jo.put("displayName", displayName);
        jo.put("actionButton", actionButton.toJson());
        return jo;
    }
}
