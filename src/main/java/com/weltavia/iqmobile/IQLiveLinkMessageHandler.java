/*
 * Receives LiveLink actions and relays them to the web view as JSON events through
 * IQMobile.appMobile.callbackWebView. Join, bolt and zoneValidation actions are first checked
 * against the zone in the latest bolt message: if it matches the loaded zone they proceed,
 * otherwise the user is asked to switch and, on agreement, a LoadZone event carries the new zone
 * data. Live chat and every other action are forwarded unchanged.
 */
package com.weltavia.iqmobile;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.FilesModeFoldersRepo;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkMessageHandler;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.SetAppState;

import org.json.JSONException;
import org.json.JSONObject;

public class IQLiveLinkMessageHandler implements LiveLinkMessageHandler {

    private static final String LIVELINK_HANDLER = "LiveLinkHandler";
    private static final String TAG = IQLiveLinkMessageHandler.class.getSimpleName();


    @Override
    public void handleActionWithCallBack(LiveLink.GenericCallBackListener callBackListener) {
        // Reports the SKETCH folder type's security settings, as a string, straight to the success
        // callback; onFailed is never called here.
        String dataSecurity = new FilesModeFoldersRepo().getFolderSecurityForFolderType(Constants.FilesModeFolderType.SKETCH.ordinal()).toString();
        callBackListener.onSuccess(dataSecurity);
    }

    @Override
    public void handleAction(String onAction, JSONObject data) {
        try {
            switch (onAction) {
                case "iql-join":
                case "bolt": {
                    // Zone data comes from the last bolt message, not from the data argument.
                    final JSONObject zoneData = IQMobile.livelinkInstance.getBoltMessageData().optJSONObject("zoneData");
                    // Proceeds only if a zone is loaded, the app is not in zone central, and the
                    // bolt message names no zone or names the loaded zone's URL, ignoring case;
                    // zoneData without zoneUrl throws here and the outer catch drops the action
                    // silently.
                    if (Configuration.getCurrentZoneData() != null && SetAppState.APP_STATE != Constants.AppState.ZONECENTRAL.ordinal()
                            && (zoneData == null || Configuration.getCurrentZoneData().getUrl().equalsIgnoreCase(zoneData.getString("zoneUrl")))) {
                        notifyEvent(onAction, data);
                    } else if (zoneData != null) {
                        String message = LiveLink.liveLinkCtx.getString(R.string.switch_zone_msg1) + " \"" + com.weltavia.livelink.Configuration.getActiveZoneInfo().getName() + "\".";
                        String title = LiveLink.liveLinkCtx.getString(R.string.switch_zone_msg2);
                        IQMobile.livelinkInstance.showAlertDialog(message, title, new LiveLink.GenericCallBackListener() {
                            @Override
                            public void onSuccess(String connectionType) {
                                // zoneUrl is removed from the bolt message's own zoneData object
                                // before it is sent to load the zone; declining the prompt does
                                // nothing.
                                zoneData.remove("zoneUrl");
                                notifyLoadZone(zoneData);
                            }

                            @Override
                            public void onFailed(String error) {

                            }
                        });
                    }
                    break;
                }
                case "LiveChat": {
                    notifyLiveChatEvent(data);
                    break;
                }
                case "zoneValidation": {
                    final JSONObject zoneDataInfo = IQMobile.livelinkInstance.getBoltMessageData().optJSONObject("zoneData");
                    if (Configuration.getCurrentZoneData() != null && SetAppState.APP_STATE != Constants.AppState.ZONECENTRAL.ordinal()
                            && (zoneDataInfo == null || Configuration.getCurrentZoneData().getUrl().equalsIgnoreCase(zoneDataInfo.getString("zoneUrl")))) {
                        // A matching zone triggers a screen capture instead of a web-view event.
                        LiveLink.getInstance().sendEventForCapturingScreen();
                    } else if (zoneDataInfo != null) {
                        String message = LiveLink.liveLinkCtx.getString(R.string.switch_zone_msg1) + " \"" + com.weltavia.livelink.Configuration.getActiveZoneInfo().getName() + "\".";
                        String title = LiveLink.liveLinkCtx.getString(R.string.switch_zone_msg2);
                        IQMobile.livelinkInstance.showAlertDialog(message, title, new LiveLink.GenericCallBackListener() {
                            @Override
                            public void onSuccess(String connectionType) {
                                // Unlike the bolt path, zoneUrl is left in the data here.
                                notifyLoadZone(zoneDataInfo);
                            }

                            @Override
                            public void onFailed(String error) {
                            }
                        });
                    }
                    break;
                }
                // Unrecognised actions are forwarded with their own name as the event type.
                default:
                    notifyEvent(onAction, data);
            }

        } catch (JSONException e) {
        }

    }

    /**
     * This will notify LiveLinkHandler listeners
     */
    private static void notifyEvent(String type, JSONObject data) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", LIVELINK_HANDLER);
            eventData.put("type", type);
            // Each event carries LiveLink's connection state at send time.
            eventData.put("connectionStatus", LiveLink.IsConnected);
            eventData.put("data", data);

            IQMobile.appMobile.callbackWebView(eventData);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    private static void notifyLoadZone(JSONObject data) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", "LoadZone");
            eventData.put("message", "none");
            eventData.put("status", LiveLink.IsConnected);
            eventData.put("data", data);

            IQMobile.appMobile.callbackWebView(eventData);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * This will notify live chat event
     */
    private void notifyLiveChatEvent(JSONObject data) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", "LiveChat");
            eventData.put("message", "none");
            // Live chat events always report status true, while the other events send the
            // connection state.
            eventData.put("status", true);
            eventData.put("data", data);

            IQMobile.appMobile.callbackWebView(eventData);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }


}
