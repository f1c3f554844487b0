/*
 * Exception that carries only a message, used for update failures.
 */
package com.calrenia.app.update

class UpdateException(message: String) : Exception(message)
