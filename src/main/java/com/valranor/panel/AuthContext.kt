/*
 * Holds an optional user and an optional token together.
 */
package com.valranor.panel

data class AuthContext(val user: UserDto?, val token: String?)
