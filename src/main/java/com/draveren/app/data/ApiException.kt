package com.draveren.app.data

/** Error tipado de la API: código, mensaje y estado HTTP. */
class ApiException(val code: String, override val message: String, val http: Int) : Exception(message)
