// Stand-in for the Facebook SDK's HTTP method of a Graph request (HttpMethod).
package com.facebook;

public enum s {
	GET, DELETE
}
