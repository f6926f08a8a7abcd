// Stand-in for the Facebook SDK (see README.md, "Stand-ins").
package com.facebook;

/** Stand-in for the Facebook SDK (sign-in service): the method of a Graph request. */
public enum HttpMethod {
	GET, POST
}
