/*
 * Carries a user's id, name parts, email, language and whether to delete the profile picture.
 */
package com.melvovex.trexa.web.request

class UpdateUserRequest (
        val id:Long,
        val firstName: String,
        val middleName: String,
        val lastName: String,
        val email: String,
        val language: String,
        val isProfilePictureDeleted: Boolean
)
