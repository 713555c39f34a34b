/*
 * Holds a user's identity fields; fullName joins only first and last names with a space.
 */
package com.melvovex.trexa.web.response

class SystemUser(
    var id: Long,
    var firstName: String,
    var middleName: String,
    var lastName: String,
    var email: String,
    var userName: String
) {
    val fullName: String
        get() = "$firstName $lastName"
}
