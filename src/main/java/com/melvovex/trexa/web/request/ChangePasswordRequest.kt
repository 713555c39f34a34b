/*
 * Holds a user id with the current and new passwords for a password change.
 */
package com.melvovex.trexa.web.request

class ChangePasswordRequest (
        val userId: Long,
        val currentPassword: String,
        val newPassword: String
)
