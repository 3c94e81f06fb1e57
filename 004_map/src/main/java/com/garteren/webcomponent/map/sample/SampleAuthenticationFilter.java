package com.garteren.webcomponent.map.sample;

import com.garteren.webcomponent.map.AuthenticationFilter;

public class SampleAuthenticationFilter extends AuthenticationFilter {

	public String findUserByTokenAndDomains(String accessToken, String referrerHost, String ajaxHost) {
		// Rejects only when both checks fail, so either the fixed token or a referrer host equal
		// to the ajax host is enough to pass.
		if (!"useThisToken".equals(accessToken) && !referrerHost.equals(ajaxHost)) {
			// In this sample, we accept either accessToken 'useThisToken' or referrer==ajaxhost as "access token".
			return null;
		}

		// In a real implementation, we would now read the users data (userId, usergroup) via db lookup
		//	ie. "... WHERE accesstoken = accessToken"
		return "myId";
	}

	/**
	 * Always on, so every request goes through the check above.
	 */
	protected boolean isAuthenticationEnabled() {
		return true;
	}

}
