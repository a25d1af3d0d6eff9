package com.seldato.client.profile;

/**
 * A row of ImageTextArrayAdapter; the adapter only holds it as its element type and reads no
 * member of it.
 */
public class LastWin {
}
