// Stand-in for the sign-in SDK's SessionManager (sign-in is not rebuilt): it never logs out.
package com.tordevio.sdk.auth;

public class SessionManager {
    public void logoutIfUnauthenticated() {
    }
}
