package com.seldato.general.tos;

/**
 * Holds the legal opt-ins: key, privacy policy and terms of use contents.
 * 
 */
public class LegalOptins {
	/**
	 * Plain holder with no checks: each field stays null until its setter runs, and every setter
	 * overwrites the value as given, null included.
	 */
	String mPrivacyPolicyContent, mTermOfUseContent, mLegalOptinsKey;

	/**
	 * Returns the string referring to the Legal Optins .
	 * 
	 * @return legal optins key.
	 */
	public String getLegalOptinsKey() {
		return mLegalOptinsKey;
	}

	/**
	 * Returns Privacy Policy Content .
	 * 
	 * @return Privacy Policy Content string.
	 */
	public String getPrivacyPolicyContent() {
		return mPrivacyPolicyContent;
	}

	/**
	 * Returns Term OF Use Content .
	 * 
	 * @return Term Of Use Content string.
	 */
	public String getTermOfUseContent() {
		return mTermOfUseContent;
	}

	/**
	 * Set Legal Optins Key value.
	 */
	public void setLegalOptinsKey(String legalOptinsKey_i) {
		mLegalOptinsKey = legalOptinsKey_i;
	}

	/**
	 * Set Privacy Policy Content value.
	 */
	public void setPrivacyPolicyContent(String privacyPolicyContent_i) {
		mPrivacyPolicyContent = privacyPolicyContent_i;
	}

	/**
	 * Set Term Of Use Content value.
	 */
	public void setTermOfUseContent(String termOfUseContent_i) {
		mTermOfUseContent = termOfUseContent_i;
	}

}
