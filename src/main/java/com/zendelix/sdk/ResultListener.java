package com.zendelix.sdk;

/** Receives the outcome of a request on the main thread: its value, or null when it failed. */
public interface ResultListener<T> {
    void onResult(T result);
}
