/* Stand-in for the Google Play licensing library: nothing is cached, so nothing is obfuscated. */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
