/*
 * Room type converters that store property maps and purchase-option sets as JSON text and read
 * them back with Gson, so each fits one text column.
 */
package app.catalog.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption

/**
 * Stores properties and purchase options as JSON text.
 */
class CatalogConverters {
    /**
     * One Gson instance serves all four converters.
     */
    private val gson = Gson()

    @TypeConverter
    fun fromProperties(properties: Map<String, String>): String = gson.toJson(properties)

    /**
     * The TypeToken keeps the generic map type, which a plain class literal would lose to erasure.
     */
    @TypeConverter
    fun toProperties(json: String): Map<String, String> =
        gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)

    @TypeConverter
    fun fromPurchaseOptions(options: Set<CatalogPurchaseOption>): String = gson.toJson(options)

    @TypeConverter
    fun toPurchaseOptions(json: String): Set<CatalogPurchaseOption> =
        gson.fromJson(json, object : TypeToken<Set<CatalogPurchaseOption>>() {}.type)
}
