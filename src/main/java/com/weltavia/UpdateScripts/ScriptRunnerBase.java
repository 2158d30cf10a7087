/*
 * Abstract base for update scripts; each subclass supplies runScript.
 */
package com.weltavia.UpdateScripts;

import com.weltavia.UpdateScripts.View.IScriptRunnerInterface;

public abstract class ScriptRunnerBase implements IScriptRunnerInterface {

    public ScriptRunnerBase() {

    }

}
