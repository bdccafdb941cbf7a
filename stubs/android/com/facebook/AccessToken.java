/*
 * Stand-in for com.facebook.AccessToken (a sign-in service, not reachable here): the signed-in
 * user's id and the granted read permissions. The current token lives in memory
 * only; setCurrentAccessToken(null) signs out.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken sCurrent;

	private final String mUserId;
	private final Set<String> mPermissions;

	public AccessToken(String userId, Collection<String> permissions) {
		mUserId = userId;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}

	public String getUserId() {
		return mUserId;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}
}
