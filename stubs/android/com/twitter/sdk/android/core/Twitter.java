/* Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core, not served): a sign-in stand-in that contacts no server. */
package com.twitter.sdk.android.core;

/** Keeps the configuration the app starts the kit with. */
public class Twitter {

    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
        if (config.logger != null) {
            config.logger.d("Twitter", "initialized, debug " + config.debug);
        }
    }

    public static TwitterConfig getConfig() {
        return config;
    }
}
