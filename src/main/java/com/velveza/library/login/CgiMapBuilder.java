/*
 * Builds a login parameter map with the given account and password, plus extra_info set to Boolean
 * true.
 */
package com.velveza.library.login;

import java.util.HashMap;
import java.util.Map;

public class CgiMapBuilder {
	String API;

	public Map<String, Object> photo_gallery_login_map(String account,
			String password) {

		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("account", account);
		valueMap.put("password", password);
		valueMap.put("extra_info", true);

		return valueMap;
	}
}
