/*
 * HTTP verbs a RestClient can be asked to send.
 */
package com.selrato.common.net;

public enum RequestMethod {
	GET,
	POST,
	PATCH,
	PUT,
	DELETE
}
