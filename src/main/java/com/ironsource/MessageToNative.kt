/*
 * Holds one message that names an ad id and a command, with optional JSON parameters. It is built
 * from a JSON string through fromJson.
 */
package com.ironsource

import org.json.JSONException
import org.json.JSONObject

data class MessageToNative(val adId: String, val command: String, val params: JSONObject?) {
    // Companion object to provide static methods
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(jsonStr: String): MessageToNative {
            val jsonObject = JSONObject(jsonStr)

            // getString throws JSONException when adId or command is missing.
            val adId = jsonObject.getString("adId")
            val command = jsonObject.getString("command")
            // A missing "params" key, or a value that is not a JSON object, gives null.
            val params: JSONObject? = if (jsonObject.has("params")) jsonObject.optJSONObject("params") else null
            return MessageToNative(adId, command, params)
        }
    }
}
