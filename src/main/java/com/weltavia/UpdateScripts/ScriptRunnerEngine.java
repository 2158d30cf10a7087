/*
 * Runs every registered update script whose target build is newer than the stored current build,
 * and records each target build once its script has been started.
 */
package com.weltavia.UpdateScripts;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.UpdateScripts.View.IScriptRunnerInterface;
import com.weltavia.UpdateScripts.ViewModel.RegisteredScript;
import com.weltavia.dal.SettingRepo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ScriptRunnerEngine {

    public static final String TAG = "ScriptRunnerEngine";

    /**
     * Walks the map in file order. The current build is reread for each script, so the build
     * stored after one script raises the bar for the next. With a stored build of 165 and scripts
     * for 166 and 170, the first runs from 165 and stores 166, and the second runs from 166 and
     * stores 170. A script for 160 would be skipped.
     */
    public void runAllScripts() throws Exception {
        SettingRepo settingRepo = new SettingRepo();
        LinkedHashMap<Integer, RegisteredScript> scripts = ScriptManager.parseScripts();
        if (scripts != null && !scripts.isEmpty()) {
            Integer key = 0;
            Set<Integer> keys = scripts.keySet();

            List<Integer> keyArr = new ArrayList<>(keys);
            for (int index = 0; index < scripts.size(); index++) {

                RegisteredScript script = scripts.get(keyArr.get(index));
                try {
                    // The class name comes from the register file and must name a class in the
                    // Scripts package with a public no-argument constructor. Only a missing class
                    // is caught and skipped; any other failure ends the loop and propagates to the
                    // caller.
                    IScriptRunnerInterface script_object = (IScriptRunnerInterface)Class.forName("com.weltavia.UpdateScripts.Scripts." + script.getName()).getConstructor().newInstance();

                    // Get current build version
                    int nFromBuild = Integer.parseInt(settingRepo.getCurrentBuild());
                    Integer nToBuild = Integer.parseInt(script.getToBuild());
                    if (nToBuild > nFromBuild) {

                        // Run the script
                        script_object.runScript(script, nFromBuild);

                        // Update database with new version
                        settingRepo.updateBuildVersion(String.valueOf(nToBuild));

                    }
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "ClassNotFoundException", e);
                }
            }
        }
    }
}
