// Stand-in for the sign-in SDK's Authentication, the signed-in identity (sign-in is not rebuilt; no job reads its fields).
package com.tordevio.sdk.auth;

public class Authentication {
}
