/*
 * A serializable bundle of profile fields and link state, passed through fragment arguments. Its
 * getters turn null fields into "" so callers can call length() without null checks.
 */
package com.seldato.client.linkFB;

import java.io.Serializable;

public class LinkData implements Serializable {

	public String uplayUserName;
	public String country, DoB, email, first_name, last_name, gender;
	public String[] friends;
	public boolean isVerified, isUplayUser, isLinked;
	public String token;

	public String getCountry() {
		return getName(country);
	}

	public String getDOB() {
		return getName(DoB);
	}

	public String getEmail() {
		return getName(email);
	}

	public String getFirstName() {
		return getName(first_name);
	}

	public String getFullName() {
		return getFirstName() + " " + getLastName();
	}

	public String getLastName() {
		return getName(last_name);
	}

	public String getName(String value) {
		return (value == null ? "" : value);
	}

	public String getUplayUserName() {
		return getName(uplayUserName);
	}

	public String getUserName() {
		String name = getUplayUserName();
		// With no account name this falls back to "first last"; when both are null that gives " ".
		return (name.length() == 0 ? getFullName() : name);
	}
}
