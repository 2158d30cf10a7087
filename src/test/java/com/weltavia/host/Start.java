/*
 * Runs StartApp through JUnit, prints each failure's stack trace, and exits with status 0 when
 * every test passed, 1 otherwise.
 */
package com.weltavia.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Main class of build/start.sh: runs StartApp in Robolectric's Android environment. */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("the app stopped: " + failure.getTrace());
        }
        // System.exit ends the JVM even while other non-daemon threads still run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
