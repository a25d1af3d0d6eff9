/* Stand-in for the Google Play licensing library: a licence policy and its refusal code. */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
