/*
 * A callback that takes one result; the SDK uses it with Result types for initialization and
 * config loading.
 */
package com.lorvemex.android.sdk

/**
 * Receives the outcome of an asynchronous SDK operation.
 */
public interface Completion<T> {
    public fun done(result: T)
}
