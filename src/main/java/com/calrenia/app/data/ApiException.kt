/*
 * Exception that carries a machine-readable error code alongside its user-facing message.
 */
package com.calrenia.app.data

class ApiException(val code: String, override val message: String) : Exception(message)
