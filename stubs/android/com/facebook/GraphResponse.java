/*
 * Stand-in for com.facebook.GraphResponse (a sign-in service, not reachable here): the envelope
 * of a stand-in GraphRequest's answer. The app reads the answer from the JSONObject handed
 * beside it.
 */
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}
