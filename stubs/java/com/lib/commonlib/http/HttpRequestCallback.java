// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.http;

/**
 * Result of an HTTP request: the parsed result or the error.
 */
public interface HttpRequestCallback<T> {
    void onResult(T result);

    void onError(Exception e);
}
