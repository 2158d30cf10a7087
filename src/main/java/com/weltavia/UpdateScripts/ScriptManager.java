/*
 * Reads the update-script register file from the path given by Configuration and turns its
 * RegisteredScripts array into a map from target build number to script description. Only entries
 * that name an Android class are kept. The map keeps file order, so callers run scripts in the
 * order they are listed.
 */
package com.weltavia.UpdateScripts;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.UpdateScripts.ViewModel.RegisteredScript;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScriptManager {

    public static final String TAG = "ScriptManager";

    /**
     * Returns null when the file is missing or unreadable, when it parses to an empty object, or
     * when RegisteredScripts is empty. A missing RegisteredScripts key or a non-numeric build
     * throws to the caller.
     */
    static LinkedHashMap<Integer, RegisteredScript> parseScripts() throws Exception {

        LinkedHashMap<Integer, RegisteredScript> scripts = null;

        JSONObject joUpdateScriptFile = readUpdateScriptFile();

        if (joUpdateScriptFile != null && joUpdateScriptFile.length()>0) {
            JSONArray scriptRegister = joUpdateScriptFile.getJSONArray("RegisteredScripts");

            if (scriptRegister.length() < 1) {
                Log.d("IQM-PER", " Invalid format update script file - there should only be on RegisteredScripts node ");
                return null;
            }
            scripts = new LinkedHashMap<>();
            // Each entry has the form {"script": {"type", "build", "platforms": {"android":
            // className}}}; entries without "script" or without an android platform are logged and
            // skipped.
            for (int index = 0; index < scriptRegister.length(); index++) {
                JSONObject object = scriptRegister.getJSONObject(index);
                if (!object.isNull("script")) {
                    JSONObject scriptObj = object.getJSONObject("script");
                    JSONObject platformObj = scriptObj.getJSONObject("platforms");
                    if(platformObj.has("android")){
                        RegisteredScript aScript = new RegisteredScript();
                        aScript.setType(scriptObj.getString("type"));
                        aScript.setToBuild(scriptObj.getString("build"));
                        aScript.setName(platformObj.getString("android")); // Name of the script class to load.
                        // Keyed by the build as an integer, so "166" becomes 166; a later entry
                        // with the same build replaces the earlier value but keeps the first
                        // entry's position in the order.
                        scripts.put(Integer.parseInt(aScript.getToBuild()), aScript);
                    } else {
                        Log.d("Invalid Protocol", "Invalid protocol for updateScript");
                    }
                } else {
                    Log.d("", "Script object does not exist - check ScriptRegister.");
                }
            }


        }
        return scripts;
    }

    /**
     * Returns the parsed file contents, or null when the file does not exist or cannot be read or
     * parsed as a JSON object; errors are logged rather than thrown.
     */
    static JSONObject readUpdateScriptFile() {

        File file = new File(Configuration.getUdpatescriptsFile());
        if (file.exists()) {
            try {
                String content = IQUtils.readFile(file);
                return new JSONObject(content);
            }
        catch (Exception ex){
                Log.e(TAG, "Exception", ex);
            }
        }
        return null;

    }
}
