/*
 * Carries a single message string, which defaults to empty.
 */
package com.melvovex.trexa.common

class CredentialExpiredEvent (val message: String="")
