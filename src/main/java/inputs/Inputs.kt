/*
 * Holds the catalog's GraphQL input types as plain Kotlin classes. The three data classes carry
 * app, device and auth values, and Apollo's Optional marks the fields a request may leave out. The
 * other classes declare no fields.
 */
package inputs

import com.apollographql.apollo.api.Optional
import com.raltalor.purple.android.catalog.type.Platform

/** The catalog's GraphQL input types, written by hand: no schema here. */
data class AppInfo(
    val appApiKey: Optional<String?>,
    val appIdentifier: String,
    val appVersion: String,
    val isPreview: Optional<Boolean?>,
)

/**
 * With Optional, Absent leaves deviceWidthInDp out of the request, while Present(null) sends an
 * explicit null.
 */
data class DeviceInfo(
    val deviceId: String,
    val device: String,
    val os: String,
    val locale: String,
    val platform: Platform,
    val deviceWidthInDp: Optional<Int?>,
)

/**
 * Each token and the codes list can be absent or null independently of the others.
 */
data class AuthContext(
    val entitlementToken: Optional<String?>,
    val accountToken: Optional<String?>,
    val subscriptionCodes: Optional<List<String>?>,
)

class CollectionFilter

class CollectionSort

class ConsumeOptions

class ContentFilter

class ContentSort

class MenuFilter

class PageFilter

class PageSort

class PropertyFilter

class PublicationFilter

class PublicationSort

class Receipt

class RedirectFilter

class SettingFilter

class SortPages

class SortResults

class SubscriptionFilter

class SubscriptionSort

class UnlockableFilter
