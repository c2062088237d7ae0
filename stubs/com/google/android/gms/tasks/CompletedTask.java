// Stand-in helper (not part of Google Play services): a task that is already finished, with a result
// or an exception. Listeners run on the activity's main looper, posted, as the real tasks deliver.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;

public class CompletedTask<TResult> extends Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    private CompletedTask(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <T> CompletedTask<T> forResult(T result) {
        return new CompletedTask<T>(result, null);
    }

    public static <T> CompletedTask<T> forException(Exception e) {
        return new CompletedTask<T>(null, e);
    }

    /**
     * Posts even after the activity stops, unlike Play services, which drops activity-scoped
     * listeners in onStop.
     */
    private void post(Activity activity, Runnable r) {
        new Handler(activity.getMainLooper()).post(r);
    }

    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            post(activity, new Runnable() {
                public void run() {
                    listener.onSuccess(mResult);
                }
            });
        }
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        if (mException != null) {
            post(activity, new Runnable() {
                public void run() {
                    listener.onFailure(mException);
                }
            });
        }
        return this;
    }

    @Override
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        post(activity, new Runnable() {
            public void run() {
                listener.onComplete(CompletedTask.this);
            }
        });
        return this;
    }
}
