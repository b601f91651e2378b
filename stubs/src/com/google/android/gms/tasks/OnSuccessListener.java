// Small stand-in for Play services' OnSuccessListener, written from this app's calls
// (EscanerActivity); Task runs it with the result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
