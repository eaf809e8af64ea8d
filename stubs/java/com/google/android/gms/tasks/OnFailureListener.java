/* Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks): a Task listener. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
