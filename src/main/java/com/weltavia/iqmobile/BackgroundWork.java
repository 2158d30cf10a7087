/*
 * Runs one of two zip-extraction operations on a background thread while an indeterminate,
 * non-cancelable progress dialog is shown. The operation code given at construction drives all
 * three stages: onPreExecute shows the dialog on the UI thread, doInBackground calls the matching
 * FileManager extraction with the strings passed to execute, and onPostExecute dismisses the
 * dialog. The task always yields null rather than a list.
 */
package com.weltavia.iqmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.weltavia.InquestLogcatHandler.Log;

import java.util.ArrayList;

/**
 * Unpacks zip files in the background while a progress dialog is shown.
 */
public class BackgroundWork extends AsyncTask<String, Void, ArrayList<String>> {
    /**
     * Code 2 extracts from a single path argument, while code 3 takes three string arguments.
     */
    private static final int UNZIP_TYPE = 2;
    private static final int UNZIPTO_TYPE = 3;

    private Context mediaContext = null;
    private FileManager mediaFileManager = null;

    private ProgressDialog progressDialog;
    /**
     * Any value other than the two codes makes every stage do nothing, so no dialog is created or
     * dismissed.
     */
    private int operation;

    public BackgroundWork(int operation, Context ctx, FileManager fileManager) {
        this.operation = operation;
        mediaContext = ctx;
        mediaFileManager = fileManager;
    }

    @Override protected void onPreExecute() {
        Log.d("In Backgroundwork:", "Trying to show progress bar in onPreExecute");
        switch (operation) {
            case UNZIP_TYPE:
                progressDialog =
                        ProgressDialog.show(mediaContext, "Unzipping", "Unpacking zip file please wait...", true, false);
                break;

            case UNZIPTO_TYPE:
                progressDialog =
                        ProgressDialog.show(mediaContext, "Unzipping", "Unpacking zip file please wait...", true, false);
                break;

            default:
                break;
        }
    }

    /**
     * The caller must pass at least one string for code 2 and at least three for code 3, or the
     * array indexing below throws.
     */
    @Override protected ArrayList<String> doInBackground(String... strings) {
        Log.d("In Backgroundwork:", "Trying to perform background work");
        switch (operation) {
            case UNZIP_TYPE:
                mediaFileManager.extractZipFiles(strings[0]);
                break;

            case UNZIPTO_TYPE:
                // The three arguments are forwarded in the same order they were given to execute.
                mediaFileManager.extractZipFilesFromDir(strings[0], strings[1], strings[2]);
                break;

            default:
                break;
        }
        return null;
    }

    @Override protected void onPostExecute(ArrayList<String> list) {
        Log.d("In Backgroundwork:", "Dismissing progress bar");
        switch (operation) {
            case UNZIP_TYPE:
                // This relies on onPreExecute having created the dialog for the same code;
                // otherwise progressDialog would still be null here.
                progressDialog.dismiss();
                break;

            case UNZIPTO_TYPE:
                progressDialog.dismiss();
                break;

            default:
                break;
        }
    }
}
