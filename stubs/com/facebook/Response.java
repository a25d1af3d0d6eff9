// Stand-in for the Facebook Android SDK 3.x Graph response: carries nothing beyond the user.
package com.facebook;

public class Response {
}
