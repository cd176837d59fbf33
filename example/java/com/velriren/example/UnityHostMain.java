/*
 * Runs the session class once with JUnit's runner, prints each failure's trace to standard error,
 * and ends the process with System.exit: 0 when the run succeeded, 1 otherwise.
 */
package com.velriren.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: Unity's part only. Runs {@link UnityHostSession} (the app under Robolectric) once,
 * then exits: Robolectric leaves a non-daemon main thread behind.
 */
public final class UnityHostMain {
    private UnityHostMain() {}

    public static void main(String[] args) {
        Result r = new JUnitCore().run(UnityHostSession.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
