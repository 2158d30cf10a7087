/*
 * When the network is connected, shows a blocking spinner and asks RefreshZoneDataBase to refresh
 * the zone database. It passes itself so that the spinner can later be dismissed through
 * RefreshDataBaseScriptOperationDoneOfFailed. When offline it does nothing.
 */
package com.weltavia.UpdateScripts.Scripts;

import android.app.ProgressDialog;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.UpdateScripts.ScriptRunnerBase;
import com.weltavia.UpdateScripts.ViewModel.RegisteredScript;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.RefreshZoneDataBase;
import com.weltavia.iqmobile.core.NetworkUtils;

public class RefreshDatabaseScript extends ScriptRunnerBase {

    public static final String TAG = "RefreshDatabaseScript";

    /**
     * Set only by showProgressBar; hideProgressBar dereferences it, so hiding must not happen
     * before the dialog is shown.
     */
    private ProgressDialog progress;


    @Override
    public void runScript(RegisteredScript script, int fromVersion) {

        if (NetworkUtils.isConnected()) {
            showProgressBar();
            RefreshZoneDataBase rz = new RefreshZoneDataBase();
            try {
                rz.RunRefreshDBScript(this);

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                // Dismissed here only when starting the refresh throws; otherwise the public
                // callback method below closes it.
                hideProgressBar();
            }
        }
    }

    private void showProgressBar() {
        progress = new ProgressDialog(IQMobile.appMobile);
        progress.setMessage("RefreshDatabase...");
        progress.setIndeterminate(true);
        // Not cancelable, so the dialog stays on screen until code calls hideProgressBar.
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
    }


    private void hideProgressBar() {
        progress.dismiss();
    }

    public void RefreshDataBaseScriptOperationDoneOfFailed() {
        hideProgressBar();
    }
}
