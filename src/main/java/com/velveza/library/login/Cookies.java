/*
 * Keeps one cookie in a static field, so every instance shares it.
 */
package com.velveza.library.login;

import org.apache.http.cookie.Cookie;

public class Cookies {
	public static Cookie cookie;

	public void setCookie(Cookie mcookie) {
		cookie = mcookie;
	}

	public Cookie getCookie() {
		return cookie;
	}
}
