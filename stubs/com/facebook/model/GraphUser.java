// Stand-in for the Facebook Android SDK 3.x Graph user.
package com.facebook.model;

public interface GraphUser {
	Object getProperty(String name);

	String getFirstName();

	String getLastName();
}
