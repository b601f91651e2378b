// Small stand-in for Play services' OnCompleteListener, written from this app's calls
// (EscanerActivity); Task runs it once the work has ended.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
