/* Stand-in for the Google Play licensing library: obfuscates the cached licence data. */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
