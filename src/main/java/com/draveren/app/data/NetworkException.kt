/*
 * Exception carrying a message and an optional underlying cause, which defaults to null.
 */
package com.draveren.app.data

class NetworkException(message: String, cause: Throwable? = null) : Exception(message, cause)
