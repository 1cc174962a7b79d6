/*
 * Supplies the server's base URL that request addresses are built on.
 */
package com.tordevio.sdk.util;

public interface IConfig {
    String getBaseUrl();
}
