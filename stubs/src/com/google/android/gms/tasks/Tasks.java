// Small stand-in for Play services' Tasks, written from this app's calls (LectorLocal uses
// await); forResult and forException are how the ML Kit stand-ins hand their finished work on
// to a Task.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    /**
     * Result of the task, or its failure wrapped in an ExecutionException. Tasks here are
     * finished when made, so this never waits (and, unlike on a device, does not refuse the
     * main thread).
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (task.exception != null) throw new ExecutionException(task.exception);
        return task.result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }
}
