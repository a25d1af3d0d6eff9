package com.seldato.client.login;

import android.app.Activity;

/**
 * Placeholder for the login screen, which the issue [sdk-screens] builds; here only the class
 * that SeldaTo and InGameSharedMethods start.
 */
public class UplayLoginActivity extends Activity {
}
