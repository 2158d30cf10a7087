/*
 * Queues a job with a fixed action and job id, and when the work runs it checks that action, while
 * the helper below only creates a checklist template repository.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.CheckListTemplateRepo;

public class PullServiceDownlaodChecklistTemplate extends JobIntentService {
    public static final String TAG = "PullServiceDownlaodChecklistTemplate";
    private static final String ACTION_DOWNLOAD_CHECKLIST_TEMPLATES = "com.weltavia.iqmobile.core.PullServiceDownlaodChecklistTemplate";

    public static void startActionDownloadCheckListTemplate(Context context) {
        Intent intent = new Intent(context, PullServiceDownlaodChecklistTemplate.class);
        intent.setAction(ACTION_DOWNLOAD_CHECKLIST_TEMPLATES);
        // The caller's context is passed straight to enqueueWork, with the job id taken from
        // Constants.
        PullServiceDownlaodChecklistTemplate.enqueueWork(context, PullServiceDownlaodChecklistTemplate.class, Constants.JOB_ID_PULL_CHECKLISTTEMPLATE, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_CHECKLIST_TEMPLATES.equals(action)) {
                // The template download is not started here.
            }
        }
    }

    private void downloadCheckListTemplate() {
        CheckListTemplateRepo checkListTemplateRepo = new CheckListTemplateRepo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
