/*
 * Holds the variables of each catalog query as immutable data classes, one per operation, with no
 * behaviour of their own. Every query carries appInfo and deviceInfo; most also take an
 * authContext, while the token, login, AccountQuery, assignment and subscription code queries go
 * without it. Required variables are plain types and the rest are Apollo Optional, so a variable
 * left absent stays distinct from one present as null. Queries with equal fields compare equal,
 * and copy() is the way to vary one.
 */
package com.raltalor.purple.android.catalog

import com.apollographql.apollo.api.Optional
import com.raltalor.purple.android.catalog.type.AssignmentMode
import com.raltalor.purple.android.catalog.type.SearchField
import inputs.AppInfo
import inputs.AuthContext
import inputs.CollectionFilter
import inputs.CollectionSort
import inputs.ConsumeOptions
import inputs.ContentFilter
import inputs.ContentSort
import inputs.DeviceInfo
import inputs.MenuFilter
import inputs.PageFilter
import inputs.PageSort
import inputs.PropertyFilter
import inputs.PublicationFilter
import inputs.PublicationSort
import inputs.Receipt
import inputs.RedirectFilter
import inputs.SettingFilter
import inputs.SortPages
import inputs.SortResults
import inputs.SubscriptionFilter
import inputs.SubscriptionSort
import inputs.UnlockableFilter

/** The catalog's GraphQL queries, written by hand: no schema here. */
data class AccessTokenQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val accessToken: String,
)

/**
 * Takes only the app and device info, with no token or auth context.
 */
data class AccountQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
)

/**
 * Unlike AccountQuery it needs an authContext; it has no filter or paging variables.
 */
data class AccountSettingsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
)

/**
 * Both accountToken and mode are required, and the query goes without an authContext.
 */
data class AssignmentQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val accountToken: String,
    val mode: AssignmentMode,
)

/**
 * first/after and elementsFirst/elementsAfter are separate Optional pairs and can be set
 * independently of each other.
 */
data class CollectionsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<CollectionFilter?>,
    val sort: Optional<List<CollectionSort>?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeCollectionCount: Optional<Boolean?>,
    val includeElements: Optional<Boolean?>,
    val elementsFirst: Optional<Int?>,
    val elementsAfter: Optional<String?>,
    val includeBundledContent: Optional<Boolean?>,
    val includeResources: Optional<Boolean?>,
    val includeBlocks: Optional<Boolean?>,
    val includeHtml: Optional<Boolean?>,
    val includeSeoMetadata: Optional<Boolean?>,
    val includeContentCount: Optional<Boolean?>,
    val propertyFilter: Optional<PropertyFilter?>,
)

/**
 * Has the same include flags and propertyFilter as CollectionsQuery, but only one first/after pair
 * and no element variables.
 */
data class ContentsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<ContentFilter?>,
    val sort: Optional<List<ContentSort>?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeBundledContent: Optional<Boolean?>,
    val includeResources: Optional<Boolean?>,
    val includeBlocks: Optional<Boolean?>,
    val includeHtml: Optional<Boolean?>,
    val includeSeoMetadata: Optional<Boolean?>,
    val includeContentCount: Optional<Boolean?>,
    val propertyFilter: Optional<PropertyFilter?>,
)

/**
 * Same shape as AccessTokenQuery with externalToken in place of accessToken; instances of the two
 * never compare equal, since data class equality also checks the type.
 */
data class ExternalTokenQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val externalToken: String,
)

/**
 * username is required, while password may be absent, present as null or a value.
 */
data class LoginQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val username: String,
    val password: Optional<String?>,
)

/**
 * Every variable after authContext is Optional, and there is no sort variable.
 */
data class MenuItemsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<MenuFilter?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeMenuCount: Optional<Boolean?>,
    val includeItems: Optional<Boolean?>,
)

/**
 * filter is a required ContentFilter rather than Optional; only after may be left out.
 */
data class MenuQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: ContentFilter,
    val after: Optional<String?>,
)

/**
 * Its fields match MenuQuery one for one, yet it never equals a MenuQuery with the same values,
 * because equality checks the type.
 */
data class PageByFilterQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: ContentFilter,
    val after: Optional<String?>,
)

/**
 * Carries two sets of list variables: sort/first/after for the outer list, and contentFilter,
 * contentSort, contentFirst and contentAfter next to includeContents.
 */
data class PagesQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<PageFilter?>,
    val sort: Optional<List<PageSort>?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeTaxonomyCount: Optional<Boolean?>,
    val includeTaxonomySeoMetadata: Optional<Boolean?>,
    val includeContents: Optional<Boolean?>,
    val contentFilter: Optional<ContentFilter?>,
    val contentSort: Optional<List<ContentSort>?>,
    val contentFirst: Optional<Int?>,
    val contentAfter: Optional<String?>,
    val includeBundledContent: Optional<Boolean?>,
    val includeResources: Optional<Boolean?>,
    val includeBlocks: Optional<Boolean?>,
    val includeHtml: Optional<Boolean?>,
    val includeSeoMetadata: Optional<Boolean?>,
    val includeContentCount: Optional<Boolean?>,
    val propertyFilter: Optional<PropertyFilter?>,
)

/**
 * pathSegments is a required list without an Optional wrapper; the type also accepts an empty
 * list.
 */
data class PathQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val pathSegments: List<String>,
)

/**
 * productIdentifier is required; every other variable after it is an Optional include flag or the
 * propertyFilter.
 */
data class ProductQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val productIdentifier: String,
    val includeSubscriptionCount: Optional<Boolean?>,
    val includeProductCount: Optional<Boolean?>,
    val includeBundledContent: Optional<Boolean?>,
    val includeResources: Optional<Boolean?>,
    val includeBlocks: Optional<Boolean?>,
    val includeHtml: Optional<Boolean?>,
    val includeSeoMetadata: Optional<Boolean?>,
    val includeContentCount: Optional<Boolean?>,
    val propertyFilter: Optional<PropertyFilter?>,
)

/**
 * maxUnlockableContents and unlockableContentsFilter are independent of filter and of first/after;
 * each one is Optional.
 */
data class ProductUnlockQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<UnlockableFilter?>,
    val maxUnlockableContents: Optional<Int?>,
    val unlockableContentsFilter: Optional<ContentFilter?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeProductCount: Optional<Boolean?>,
    val includeUnlockableContentCount: Optional<Boolean?>,
)

/**
 * Like PagesQuery, with includePublicationCount in place of the taxonomy flags; its field order
 * differs, which matters for positional construction and componentN destructuring.
 */
data class PublicationsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<PublicationFilter?>,
    val includePublicationCount: Optional<Boolean?>,
    val sort: Optional<List<PublicationSort>?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeContents: Optional<Boolean?>,
    val contentFilter: Optional<ContentFilter?>,
    val contentSort: Optional<List<ContentSort>?>,
    val contentFirst: Optional<Int?>,
    val contentAfter: Optional<String?>,
    val includeBundledContent: Optional<Boolean?>,
    val includeResources: Optional<Boolean?>,
    val includeBlocks: Optional<Boolean?>,
    val includeHtml: Optional<Boolean?>,
    val includeSeoMetadata: Optional<Boolean?>,
    val includeContentCount: Optional<Boolean?>,
    val propertyFilter: Optional<PropertyFilter?>,
)

/**
 * receipts is a required list; consumeOptions may be absent, null or a value.
 */
data class PurchaseQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val receipts: List<Receipt>,
    val consumeOptions: Optional<ConsumeOptions?>,
)

/**
 * filter, first, after and includeRedirectCount are all Optional, and there is no sort.
 */
data class RedirectsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<RedirectFilter?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeRedirectCount: Optional<Boolean?>,
)

/**
 * Takes the refresh token alone, with no authContext.
 */
data class RefreshTokenQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val refreshToken: String,
)

/**
 * phrase is the only required variable beyond the common ones; findAll and fuzzy are Optional
 * flags, and sortResults and sortPages are separate Optional lists.
 */
data class SearchQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val phrase: String,
    val fields: Optional<List<SearchField>?>,
    val findAll: Optional<Boolean?>,
    val fuzzy: Optional<Boolean?>,
    val sortResults: Optional<List<SortResults>?>,
    val sortPages: Optional<List<SortPages>?>,
    val filter: Optional<ContentFilter?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeSearchCount: Optional<Boolean?>,
    val includeBundledContent: Optional<Boolean?>,
    val includeResources: Optional<Boolean?>,
    val includeBlocks: Optional<Boolean?>,
    val includeHtml: Optional<Boolean?>,
    val includeSeoMetadata: Optional<Boolean?>,
    val includeContentCount: Optional<Boolean?>,
    val propertyFilter: Optional<PropertyFilter?>,
)

/**
 * Same shape as RedirectsQuery, with a SettingFilter and includeSettingCount.
 */
data class SettingsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<SettingFilter?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeSettingCount: Optional<Boolean?>,
)

/**
 * subscriptionCodes is a required list, and the query has no authContext.
 */
data class SubscriptionCodesQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionCodes: List<String>,
)

/**
 * Unlike SettingsQuery it takes a sort; every list variable is Optional.
 */
data class SubscriptionsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val authContext: AuthContext,
    val filter: Optional<SubscriptionFilter?>,
    val sort: Optional<List<SubscriptionSort>?>,
    val first: Optional<Int?>,
    val after: Optional<String?>,
    val includeSubscriptionCount: Optional<Boolean?>,
)

/**
 * accessToken is required and refreshToken is Optional, whereas RefreshTokenQuery requires a
 * refresh token and has no access token.
 */
data class TokenQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val accessToken: String,
    val refreshToken: Optional<String?>,
)
