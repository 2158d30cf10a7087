/*
 * Runs a task synchronously: execute passes its parameters straight to the subclass's
 * doInBackground and unboxes the Boolean it returns, so a null return throws.
 */
package com.weltavia.service.tasks;

public abstract class IqSyncTask<TaskParam> {

    public boolean execute(com.weltavia.service.tasks.TaskParam... param) {
        return doInBackground(param);
    }

    protected abstract Boolean doInBackground(com.weltavia.service.tasks.TaskParam... strings);
}
