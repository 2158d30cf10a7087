/*
 * Contract for update scripts: runScript receives the registered script and the build being
 * upgraded from.
 */
package com.weltavia.UpdateScripts.View;

import com.weltavia.UpdateScripts.ViewModel.RegisteredScript;

public interface IScriptRunnerInterface {
    void runScript(RegisteredScript script, int fromVersion);
}
