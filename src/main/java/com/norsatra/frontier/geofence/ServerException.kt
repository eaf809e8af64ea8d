/*
 * Exception that carries a numeric code alongside its message.
 */
package com.norsatra.frontier.geofence

class ServerException(val code: Int, msg: String) : Exception(msg)
