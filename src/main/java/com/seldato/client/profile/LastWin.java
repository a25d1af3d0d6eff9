package com.seldato.client.profile;

/**
 * A row of ImageTextArrayAdapter: the title and the icon (a drawable resource) that the row shows.
 */
public class LastWin {
	public int icon;
	public String title;
}
