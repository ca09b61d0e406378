// Stand-in for Google Play services' Task: an already completed result or failure.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** Stand-in glue: a success when exception is null. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        // Gives null on failure, where Google's Task throws.
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
