/*
 * Extracts the JSON object embedded in an AylaError's message and renders it as text: one "field:
 * reason" line per errors entry, or else the "error" string, or else an empty string.
 */
package com.norsatra.frontier.util

import com.aylanetworks.aylasdk.error.AylaError

import org.json.JSONArray
import org.json.JSONObject

fun AylaError.getDetailMessage(): String? {
    return try {
        val begin = message!!.indexOfFirst { it == '{' }
        val end = message!!.indexOfLast { it == '}' }
        val msg = message!!.slice(begin..end)
        val jsonMessage = JSONObject(msg)

        return if (jsonMessage.has("errors")) {
            var errorMessage = ""
            val errors = jsonMessage.getJSONObject("errors")
            val keys = errors.keys()

            // Each array-valued entry adds one line built from its first reason, e.g.
            // {"email":["has already been taken"]} gives "email: has already been taken\n";
            // entries that are not arrays are skipped.
            for (key in keys) {
                val errorInfo = errors[key]
                if (errorInfo is JSONArray) {
                    errorMessage += if (errorInfo.length() == 0) {
                        "$key: unknown\n"
                    } else {
                        "$key: ${errorInfo.getString(0)}\n"
                    }
                }
            }

            errorMessage
        } else {
            if (jsonMessage.has("error"))
                jsonMessage.getString("error")
            else
                ""
        }
    } catch (e: Exception) {
        // Reached on a null message, missing braces (a slice from -1 throws) or invalid JSON, so
        // the raw message is returned.
        message
    }
}
