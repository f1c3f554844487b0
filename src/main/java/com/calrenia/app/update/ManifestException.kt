package com.calrenia.app.update

/** Error raised while handling the update manifest. */
class ManifestException(message: String) : Exception(message)
