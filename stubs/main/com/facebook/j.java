// Stand-in for the Facebook SDK's exception (FacebookException): the error a login, dialog or
// Graph call reports.
package com.facebook;

public class j extends RuntimeException {
	public j(String message) {
		super(message);
	}
}
