/*
 * Error thrown by API calls; code is an HTTP status, else -1.
 */
package com.vallaria.messenger.desktop

class ApiException(message: String, val code: Int = -1) : Exception(message)
