package com.cynovo.mainPackage;

/**
 * Identifiers of the supported login providers.
 */
class LoginClass {
	static final int LOGIN_GOOGLE = 1;
	static final int LOGIN_TWITTER = 2;
	static final int LOGIN_FACEBOOK = 3;
	static final int LOGIN_OUR = 4;
}
