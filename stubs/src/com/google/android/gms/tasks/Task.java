// Small stand-in for Play services' Task, written from this app's calls (EscanerActivity,
// LectorLocal). The work is already done when a Task is made, so listeners run at once on the
// calling thread; Tasks.await hands back the result.
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;
    final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Runs the listener now if the work succeeded. */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    /** Runs the listener now, whether the work succeeded or failed. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
