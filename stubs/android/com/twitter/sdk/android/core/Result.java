/* Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core, not served): a sign-in stand-in that contacts no server. */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
