package com.purplebrain.adbuddiz.sdk;

/**
 * Stand-in for the ad SDK's log levels: only the level the app sets.
 */
public enum AdBuddizLogLevel {
    Info
}
