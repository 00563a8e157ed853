// Stand-in for the Adjust SDK's com.adjust.sdk.LogLevel (the level the code sets).
package com.adjust.sdk;

/**
 * Only WARN here; Adjust defines more levels.
 */
public enum LogLevel {
    WARN
}
