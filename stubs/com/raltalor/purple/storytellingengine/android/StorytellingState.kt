// Stand-in for the storytelling engine's saved page state, with its byte form.
package com.raltalor.purple.storytellingengine.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

class StorytellingState {
    private val values = LinkedHashMap<String, Any>()

    fun putString(key: String, value: String) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue
    fun getString(key: String): String? = values[key] as? String
    fun containsKey(key: String) = values.containsKey(key)

    fun toBytes(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(values.size)
            for ((key, value) in values) {
                out.writeUTF(key)
                if (value is Long) { out.writeByte(1); out.writeLong(value) } else { out.writeByte(0); out.writeUTF(value as String) }
            }
        }
        return bytes.toByteArray()
    }

    companion object {
        @Throws(IOException::class)
        fun fromBytes(bytes: ByteArray): StorytellingState {
            val state = StorytellingState()
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                repeat(input.readInt()) {
                    val key = input.readUTF()
                    state.values[key] = when (input.readByte().toInt()) {
                        1 -> input.readLong()
                        0 -> input.readUTF()
                        else -> throw IOException("Unknown value type for $key")
                    }
                }
            }
            return state
        }
    }
}
