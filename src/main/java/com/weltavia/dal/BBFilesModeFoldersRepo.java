/*
 * Declares the table name and column-name keys of a files-mode folders table, and no methods. TAG
 * is set to the simple class name of FilesModeFoldersRepo.
 */
package com.weltavia.dal;

public class BBFilesModeFoldersRepo extends BaseRepo {

    public static final String TAG = FilesModeFoldersRepo.class.getSimpleName();
    private static final String TABLE_NAME = "filesmodefolders";
    private static final String KEY_CREATED_BY = "createdby";
    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_ID = "id";
    private static final String KEY_MODIFIED_BY = "modifiedby";
    private static final String KEY_MODIFIED_ON = "modifiedon";
    private static final String KEY_NAME = "name";
    private static final String KEY_PARENT_ID = "parentid";
    private static final String KEY_PATH = "path";
    private static final String KEY_PROJECT_ID = "projectid";

}
