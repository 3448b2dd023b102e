package com.dc.angry.base.task.api;

/**
 * Handed to {@link com.dc.angry.base.task.IAwait#onSubscribe(IDisposable)}.
 */
public interface IDisposable {
}
