/*
 * Callback that receives the Exception when an asynchronous operation fails.
 */
package com.norsatra.frontier.util

interface ErrorListener {
    fun onError(error: Exception)
}
