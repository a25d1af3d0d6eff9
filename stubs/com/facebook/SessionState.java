// Stand-in for the Facebook Android SDK 3.x session states.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
