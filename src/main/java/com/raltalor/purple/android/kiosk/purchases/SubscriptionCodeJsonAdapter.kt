/*
 * Reads and writes SubscriptionCode as a JSON object with keys code and time. fromJson records in
 * a bit mask whether time was present and picks a constructor from that, so a missing time gets
 * the class default. toJson always writes both keys.
 */
package com.raltalor.purple.android.kiosk.purchases

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class SubscriptionCodeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SubscriptionCode>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code", "time")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "code",
        )

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.javaPrimitiveType!!,
            emptySet(),
            "time",
        )

    @Volatile
    private var constructorRef: Constructor<SubscriptionCode>? = null

    @Suppress("UNCHECKED_CAST")
    override fun toString(): String = "GeneratedJsonAdapter(SubscriptionCode)"

    override fun fromJson(reader: JsonReader): SubscriptionCode {
        reader.beginObject()

        var code: String? = null
        var time: Long? = 0L
        // All bits set means every defaultable parameter is still unset; bit 1 stands for time.
        var mask0 = -1
        while (reader.hasNext()) {
            // selectName returns the index in options, 0 for code and 1 for time, or -1 for any
            // other name, whose value is then skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> code =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
                1 -> {
                    time = longAdapter.fromJson(reader)
                    if (time == null) {
                        throw Util.unexpectedNull("time", "time", reader)
                    }
                    // Clears bit 1, so a present time turns -1 into 0xfffffffd (-3).
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()

        // For {"code":"a","time":5} the mask equals 0xfffffffd and the plain constructor runs; for
        // {"code":"a"} it stays -1 and the reflective path lets time default to the current time.
        return if (mask0 == 0xfffffffd.toInt()) {
            SubscriptionCode(
                code = code ?: throw Util.missingProperty(
                    "code",
                    "code",
                    reader,
                ),
                time = time!!,
            )
        } else {
            // Looks up the constructor that takes the values, the mask and a marker, and caches it
            // in constructorRef for later calls.
            val localConstructor: Constructor<SubscriptionCode> =
                constructorRef ?: SubscriptionCode::class.java.getDeclaredConstructor(
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            localConstructor.newInstance(
                code ?: throw Util.missingProperty("code", "code", reader),
                time,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: SubscriptionCode?,
    ) {
        // Null values are rejected; callers must wrap the adapter with nullSafe to write null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.name("time")
        longAdapter.toJson(writer, value.time)
        writer.endObject()
    }
}
