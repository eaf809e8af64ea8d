/*
 * Generic success callback whose result defaults to null for Void callers.
 */
package com.norsatra.frontier.util

interface SuccessListener<T> {
    fun onSuccess(obj: T? = null)
}
