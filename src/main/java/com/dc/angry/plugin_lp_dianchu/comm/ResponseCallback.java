/*
 * Each constructor sets one sink and leaves the other null, so onError hands the converted error
 * to exactly one of them. Subclasses override onResponse to take a result and onFailure to react
 * before the error is delivered.
 */
package com.dc.angry.plugin_lp_dianchu.comm;

import com.dc.angry.base.task.IAwait;
import com.dc.angry.plugin_lp_dianchu.DianchuCore;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;

/**
 * Awaits a user-center task: a success goes to onSuccess (by default onResponse), an error is
 * turned into an {@link ErrorResponse} for the screen's callback or the failure sink, after
 * onFailure().
 */
public class ResponseCallback<T> implements IAwait<T> {
    private final ResultCallback<?> callback;
    private final FailureCallback failure;

    public ResponseCallback(ResultCallback<?> callback) {
        this.callback = callback;
        // Only one sink is ever set; this constructor leaves failure null.
        this.failure = null;
    }

    public ResponseCallback(FailureCallback failure) {
        this.callback = null;
        this.failure = failure;
    }

    @Override
    public void onSuccess(T t) {
        onResponse(t);
    }

    public void onResponse(T t) {
    }

    public void onFailure() {
    }

    @Override
    public void onError(Throwable e) {
        // onFailure runs before either sink sees the error, so a subclass's own state is reset
        // before the screen reacts.
        onFailure();
        // DianchuCore.toResult turns any throwable into the result that ErrorResponse wraps, so
        // every error reaches the sink as the same type.
        ErrorResponse error = new ErrorResponse(DianchuCore.toResult(e));
        // The null checks matter because the constructors leave one of the two sinks null.
        if (callback != null) {
            callback.accessError(error);
        }
        if (failure != null) {
            failure.onFailure(error);
        }
    }
}
