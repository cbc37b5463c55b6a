/*
 * A directory contact; phone and avatarUrl may be null, name and role may not.
 */
package com.draveren.app.data

data class DirContact(val name: String, val phone: String?, val role: String, val avatarUrl: String?)
