package com.melvovex.trexa.web.response

/**
 * OAuth token reply; the names are the JSON keys.
 */
class AccessToken(var access_token: String = "", var refresh_token: String = "")
