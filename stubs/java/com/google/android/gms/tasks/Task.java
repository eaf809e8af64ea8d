/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): the result of an
 * asynchronous call. Listeners run on the main thread once the task is complete, also when they
 * are added afterwards. No operation of the stand-in can be cancelled.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        // The listener is dropped and never called, while Play services calls it when the task is
        // cancelled.
        return this;
    }

    /** Completes the task with a result (the stand-in's services call this). */
    public void setResult(TResult result) {
        // A second completion here just overwrites the outcome, whereas Play services'
        // TaskCompletionSource throws.
        this.result = result;
        finish();
    }

    /** Completes the task with a failure (the stand-in's services call this). */
    public void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        complete = true;
        for (Runnable r : waiting) post(r);
        waiting.clear();
    }

    private Task<TResult> whenComplete(Runnable r) {
        if (complete) post(r);
        else waiting.add(r);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
