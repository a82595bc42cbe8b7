/*
 * Walks the JSON tree recursively. Objects become maps, arrays become lists, whole numbers become
 * Long and the rest Double, booleans become Boolean, and other primitives become strings.
 */
package com.calledor.android.tracking.logger

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a Map<String, Any> keeping whole numbers as Long, where plain Gson makes every number a
 * Double.
 */
class MapTypeAdapter : JsonDeserializer<Map<String, Any?>> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Map<String, Any?> {
        // LinkedHashMap keeps the keys in the order the JSON lists them.
        val map = LinkedHashMap<String, Any?>()
        json.asJsonObject.entrySet().forEach { (key, value) -> map[key] = read(value) }
        return map
    }

    private fun read(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonArray -> element.asJsonArray.map { read(it) }
        element.isJsonObject -> element.asJsonObject.entrySet().associate { (key, value) -> key to read(value) }
        // The number is read as a Double first, so 3 and 3.0 both give 3L, and 2.5 stays 2.5.
        element.asJsonPrimitive.isNumber -> element.asNumber.toDouble().let { if (it % 1 == 0.0) it.toLong() else it }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        else -> element.asString
    }
}
