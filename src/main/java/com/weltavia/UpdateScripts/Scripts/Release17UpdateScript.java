/*
 * Delegates to a fresh DDLScriptBase; each call opens its own database connection, which that
 * instance's request callbacks close when they finish.
 */
package com.weltavia.UpdateScripts.Scripts;

import com.weltavia.UpdateScripts.DDLScriptBase;
import com.weltavia.UpdateScripts.ScriptRunnerBase;
import com.weltavia.UpdateScripts.ViewModel.RegisteredScript;

public class Release17UpdateScript extends ScriptRunnerBase {
    @Override
    public void runScript(RegisteredScript script, int fromVersion) {

        DDLScriptBase ddl = new DDLScriptBase();
        ddl.runScript(script, fromVersion);
    }
}
