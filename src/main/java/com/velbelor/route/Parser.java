/*
 * Declares a single parse method that produces a Route.
 */
package com.velbelor.route;

public interface Parser {
	Route parse();
	
}
