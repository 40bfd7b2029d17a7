package com.privolor.keyboard;

/**
 * Hands the result of an asynchronous job to its caller.
 */
public interface IOnResult<T> {
    void finish(T result);
}
