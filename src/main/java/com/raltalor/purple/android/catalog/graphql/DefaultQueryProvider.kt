/*
 * Builds the generated GraphQL query objects for the catalog by pairing each caller's arguments
 * with shared request context. Every public method attaches the app info, which is built once and
 * cached, and a device info that is assembled again on every call. Most methods also attach an
 * auth context read from the entitlement, subscription-code and account services at that moment,
 * while the token, login and account queries leave it out. Nullable arguments are wrapped through
 * toOptional, and required ones are passed as they are. The providers are only asked for their
 * objects inside the builder methods, so constructing this class fetches nothing from those
 * services.
 */
package com.raltalor.purple.android.catalog.graphql

import inputs.ConsumeOptions
import inputs.CollectionFilter
import inputs.CollectionSort
import inputs.ContentFilter
import inputs.ContentSort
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
import inputs.AppInfo
import inputs.AuthContext
import inputs.DeviceInfo
import com.raltalor.purple.android.catalog.AccountQuery
import com.raltalor.purple.android.catalog.AccountSettingsQuery
import com.raltalor.purple.android.catalog.AccessTokenQuery
import com.raltalor.purple.android.catalog.AssignmentQuery
import com.raltalor.purple.android.catalog.ContentsQuery
import com.raltalor.purple.android.catalog.CollectionsQuery
import com.raltalor.purple.android.catalog.ExternalTokenQuery
import com.raltalor.purple.android.catalog.LoginQuery
import com.raltalor.purple.android.catalog.MenuItemsQuery
import com.raltalor.purple.android.catalog.MenuQuery
import com.raltalor.purple.android.catalog.PagesQuery
import com.raltalor.purple.android.catalog.PageByFilterQuery
import com.raltalor.purple.android.catalog.PathQuery
import com.raltalor.purple.android.catalog.ProductQuery
import com.raltalor.purple.android.catalog.ProductUnlockQuery
import com.raltalor.purple.android.catalog.PublicationsQuery
import com.raltalor.purple.android.catalog.PurchaseQuery
import com.raltalor.purple.android.catalog.RedirectsQuery
import com.raltalor.purple.android.catalog.RefreshTokenQuery
import com.raltalor.purple.android.catalog.SearchQuery
import com.raltalor.purple.android.catalog.SettingsQuery
import com.raltalor.purple.android.catalog.SubscriptionCodesQuery
import com.raltalor.purple.android.catalog.SubscriptionsQuery
import com.raltalor.purple.android.catalog.TokenQuery
import com.raltalor.purple.android.catalog.type.AssignmentMode
import com.raltalor.purple.android.catalog.type.Platform
import com.raltalor.purple.android.catalog.type.SearchField
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository
import device.DeviceIdProvider
import account.AccountService
import device.LocaleProvider
import queries.QueryProvider
import queries.toOptional
import javax.inject.Provider

/**
 * Implements QueryProvider using fixed values given at construction (app id, version, api key,
 * preview flag, device model and OS, smallest screen width) together with providers for the
 * services whose state can change between queries. The smallest screen width is sent to the server
 * as the device width in dp.
 */
internal class DefaultQueryProvider(
    private val appId: String,
    private val appVersion: String,
    private val apiKey: String,
    private val preview: Boolean,
    private val deviceIdManager: DeviceIdProvider,
    private val deviceModel: String,
    private val deviceOs: String,
    private val smallestScreenWidthDp: Int,
    private val entitlementManagerProvider: Provider<EntitlementManager>,
    private val subscriptionCodesManagerProvider: Provider<SubscriptionCodeRepository>,
    private val accountServiceProvider: Provider<AccountService>,
    private val localeProviderProvider: Provider<LocaleProvider>
) : QueryProvider {

    /**
     * The device id is requested from deviceIdManager only on first use and then reused for the
     * life of this instance, so a later change in the provider's id is not seen here. Kotlin's
     * default lazy is synchronized, so concurrent first calls still produce a single lookup.
     */
    private val cachedDeviceId by lazy { deviceIdManager.getDeviceId() }

    /**
     * AppInfo depends only on constructor values, so one instance can serve every query. The api
     * key and preview flag go through toOptional, while the identifier and version are passed
     * directly.
     */
    private val cachedAppInfo by lazy {
        AppInfo(
            appApiKey = apiKey.toOptional(),
            appIdentifier = appId,
            appVersion = appVersion,
            isPreview = preview.toOptional()
        )
    }

    /**
     * Every query reads app info through this method, so all of them share the single cached
     * AppInfo.
     */
    private fun getAppInfo() = cachedAppInfo

    /**
     * Reads all three inputs again on each call, so a token or subscription-code change is picked
     * up by the next query built, not by queries already built. The repository's subscription
     * codes are reduced to their code strings, and an empty repository gives an empty list. The
     * account token may be null, and it is wrapped through toOptional like the nullable caller
     * arguments.
     */
    private fun buildAuthContext(): AuthContext {
        val entitlementToken = getEntitlementToken()
        val subscriptionCodes = subscriptionCodesManagerProvider.get().subscriptionCodes
            .map { it.code }
        val accountToken = getAccountToken()
        return AuthContext(
            entitlementToken = entitlementToken.toOptional(),
            accountToken = accountToken.toOptional(),
            subscriptionCodes = subscriptionCodes.toOptional()
        )
    }

    /**
     * Returns null either when the account service has no account info or when that info carries
     * no token, because of the safe call. Both buildAuthContext and getAssignment depend on this
     * result.
     */
    private fun getAccountToken(): String? {
        return accountServiceProvider.get().getAccountInfo()?.token
    }

    /**
     * Unlike the account token, the entitlement token is typed as non-null, so every auth context
     * carries one.
     */
    private fun getEntitlementToken(): String {
        return entitlementManagerProvider.get().getEntitlementToken()
    }

    /**
     * The locale is fetched on every call and converted with toString, so a locale change shows up
     * in the next DeviceInfo.
     */
    private fun getLocale(): String {
        return localeProviderProvider.get().getLocale().toString()
    }

    private fun getDeviceId(): String {
        return cachedDeviceId
    }

    /**
     * Built fresh for each query: the device id comes from the cache, the locale is read again,
     * and the platform is always ANDROID.
     */
    private fun buildDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            deviceId = getDeviceId(),
            device = deviceModel,
            os = deviceOs,
            locale = getLocale(),
            platform = Platform.ANDROID,
            deviceWidthInDp = smallestScreenWidthDp.toOptional()
        )
    }

    /**
     * Takes two sets of paging arguments, first/after for the pages and contentFirst/contentAfter
     * for the contents, so callers must keep the cursors of the two levels apart. Every include
     * flag is nullable and is forwarded through toOptional unchanged.
     */
    override fun getPages(
        filter: PageFilter?,
        sort: List<PageSort>?,
        first: Int?,
        after: String?,
        includeTaxonomyCount: Boolean?,
        includeTaxonomySeoMetadata: Boolean?,
        includeContents: Boolean?,
        contentFilter: ContentFilter?,
        contentSort: List<ContentSort>?,
        contentFirst: Int?,
        contentAfter: String?,
        includeBundledContent: Boolean?,
        includeResources: Boolean?,
        includeBlocks: Boolean?,
        includeHtml: Boolean?,
        includeSeoMetadata: Boolean?,
        includeContentCount: Boolean?,
        propertyFilter: PropertyFilter?
    ) = PagesQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        sort = sort.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeTaxonomyCount = includeTaxonomyCount.toOptional(),
        includeTaxonomySeoMetadata = includeTaxonomySeoMetadata.toOptional(),
        includeContents = includeContents.toOptional(),
        contentFilter = contentFilter.toOptional(),
        contentSort = contentSort.toOptional(),
        contentFirst = contentFirst.toOptional(),
        contentAfter = contentAfter.toOptional(),
        includeBundledContent = includeBundledContent.toOptional(),
        includeResources = includeResources.toOptional(),
        includeBlocks = includeBlocks.toOptional(),
        includeHtml = includeHtml.toOptional(),
        includeSeoMetadata = includeSeoMetadata.toOptional(),
        includeContentCount = includeContentCount.toOptional(),
        propertyFilter = propertyFilter.toOptional(),
    )

    /**
     * Exchanges a refresh token without any auth context, so it does not depend on the
     * entitlement, subscription-code or account services.
     */
    override fun getRefreshToken(refreshToken: String) =
        RefreshTokenQuery(
            appInfo = getAppInfo(),
            deviceInfo = buildDeviceInfo(),
            refreshToken = refreshToken,
        )

    /**
     * The required productId is passed directly as productIdentifier, and the remaining flags go
     * through toOptional.
     */
    override fun getProduct(
        productId: String,
        includeSubscriptionCount: Boolean?,
        includeProductCount: Boolean?,
        includeBundledContent: Boolean?,
        includeResources: Boolean?,
        includeBlocks: Boolean?,
        includeHtml: Boolean?,
        includeSeoMetadata: Boolean?,
        includeContentCount: Boolean?,
        propertyFilter: PropertyFilter?,
    ) = ProductQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        productIdentifier = productId,
        includeSubscriptionCount = includeSubscriptionCount.toOptional(),
        includeProductCount = includeProductCount.toOptional(),
        includeBundledContent = includeBundledContent.toOptional(),
        includeResources = includeResources.toOptional(),
        includeBlocks = includeBlocks.toOptional(),
        includeHtml = includeHtml.toOptional(),
        includeSeoMetadata = includeSeoMetadata.toOptional(),
        includeContentCount = includeContentCount.toOptional(),
        propertyFilter = propertyFilter.toOptional(),
    )

    /**
     * The caller's includeContentCount is forwarded under the query's
     * includeUnlockableContentCount argument. A rename on either side has to keep this mapping in
     * step.
     */
    override fun getProductUnlock(
        filter: UnlockableFilter?,
        maxUnlockableContents: Int?,
        unlockableContentsFilter: ContentFilter?,
        first: Int?,
        after: String?,
        includeProductCount: Boolean?,
        includeContentCount: Boolean?,
    ) = ProductUnlockQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        maxUnlockableContents = maxUnlockableContents.toOptional(),
        unlockableContentsFilter = unlockableContentsFilter.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeProductCount = includeProductCount.toOptional(),
        includeUnlockableContentCount = includeContentCount.toOptional(),
    )

    /**
     * The codes to check come from the caller rather than from SubscriptionCodeRepository, and no
     * auth context is attached. This allows codes to be validated before they are stored.
     */
    override fun getSubscriptionCodes(subscriptionCodes: List<String>) =
        SubscriptionCodesQuery(
            appInfo = getAppInfo(),
            deviceInfo = buildDeviceInfo(),
            subscriptionCodes = subscriptionCodes,
        )

    /**
     * Requires a logged-in account. If getAccountToken returns null, checkNotNull throws
     * IllegalStateException before any query exists, so callers must make sure an account token is
     * present first. The token is sent as its own argument, not inside an auth context.
     */
    override fun getAssignment(assignmentMode: AssignmentMode): AssignmentQuery {
        return AssignmentQuery(
            appInfo = getAppInfo(),
            deviceInfo = buildDeviceInfo(),
            accountToken = checkNotNull(getAccountToken()),
            mode = assignmentMode,
        )
    }

    /**
     * Carries only app and device info, with no auth context and no arguments.
     */
    override fun getAccount() = AccountQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
    )

    /**
     * Sends the given access token directly and attaches no auth context.
     */
    override fun getAccessToken(accessToken: String) = AccessTokenQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        accessToken = accessToken,
    )

    /**
     * Paged redirect lookup. Every argument is optional and is wrapped through toOptional.
     */
    override fun getRedirects(
        filter: RedirectFilter?,
        first: Int?,
        after: String?,
        includeRedirectCount: Boolean?
    ): RedirectsQuery {
        return RedirectsQuery(
            appInfo = getAppInfo(),
            deviceInfo = buildDeviceInfo(),
            authContext = buildAuthContext(),
            filter = filter.toOptional(),
            first = first.toOptional(),
            after = after.toOptional(),
            includeRedirectCount = includeRedirectCount.toOptional()
        )
    }

    /**
     * Builds the same filtering, paging and include-flag arguments as getPages, without the page
     * level or the taxonomy flags.
     */
    override fun getContents(
        filter: ContentFilter?,
        sort: List<ContentSort>?,
        first: Int?,
        after: String?,
        includeBundledContent: Boolean?,
        includeResources: Boolean?,
        includeBlocks: Boolean?,
        includeHtml: Boolean?,
        includeSeoMetadata: Boolean?,
        includeContentCount: Boolean?,
        propertyFilter: PropertyFilter?
    ) = ContentsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        sort = sort.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeBundledContent = includeBundledContent.toOptional(),
        includeResources = includeResources.toOptional(),
        includeBlocks = includeBlocks.toOptional(),
        includeHtml = includeHtml.toOptional(),
        includeSeoMetadata = includeSeoMetadata.toOptional(),
        includeContentCount = includeContentCount.toOptional(),
        propertyFilter = propertyFilter.toOptional(),
    )

    /**
     * The path segments are required and are passed as given. An empty list is forwarded
     * unchanged.
     */
    override fun getPathSegments(pathSegments: List<String>) = PathQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        pathSegments = pathSegments
    )

    /**
     * The filter is required here, unlike in getContents, and only the after cursor is optional.
     */
    override fun getPageByFilter(filter: ContentFilter, after: String?) = PageByFilterQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter,
        after = after.toOptional(),
    )

    /**
     * Takes the same arguments as getPageByFilter but builds MenuQuery. It is separate from
     * getMenus, which builds MenuItemsQuery.
     */
    override fun getMenuPage(
        filter: ContentFilter,
        after: String?,
    ) = MenuQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter,
        after = after.toOptional(),
    )

    /**
     * The caller's contentFilter is forwarded as the query's filter argument. sortPages and
     * sortResults are passed as two separate lists, and only the phrase is required.
     */
    override fun search(
        phrase: String,
        fields: List<SearchField>?,
        findAll: Boolean?,
        fuzzy: Boolean?,
        sortPages: List<SortPages>?,
        sortResults: List<SortResults>?,
        contentFilter: ContentFilter?,
        first: Int?,
        after: String?,
        includeSearchCount: Boolean?,
        includeBundledContent: Boolean?,
        includeResources: Boolean?,
        includeBlocks: Boolean?,
        includeHtml: Boolean?,
        includeSeoMetadata: Boolean?,
        includeContentCount: Boolean?,
        propertyFilter: PropertyFilter?,
    ) = SearchQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        phrase = phrase,
        fields = fields.toOptional(),
        findAll = findAll.toOptional(),
        fuzzy = fuzzy.toOptional(),
        sortResults = sortResults.toOptional(),
        sortPages = sortPages.toOptional(),
        filter = contentFilter.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeSearchCount = includeSearchCount.toOptional(),
        includeBundledContent = includeBundledContent.toOptional(),
        includeResources = includeResources.toOptional(),
        includeBlocks = includeBlocks.toOptional(),
        includeHtml = includeHtml.toOptional(),
        includeSeoMetadata = includeSeoMetadata.toOptional(),
        includeContentCount = includeContentCount.toOptional(),
        propertyFilter = propertyFilter.toOptional(),
    )

    /**
     * The username is required, while the password is nullable and goes through toOptional. No
     * auth context is sent, since a login happens before any account token exists.
     */
    override fun getLogin(username: String, password: String?) = LoginQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        username = username,
        password = password.toOptional(),
    )

    /**
     * The receipts list is passed as given and is not checked for emptiness. The auth context lets
     * the purchase be tied to the current entitlement and account.
     */
    override fun getPurchase(receipts: List<Receipt>, consumeOptions: ConsumeOptions?) = PurchaseQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        receipts = receipts,
        consumeOptions = consumeOptions.toOptional(),
    )

    /**
     * Like getPages, it has outer first/after paging for publications and separate
     * contentFirst/contentAfter paging for their contents.
     */
    override fun getPublications(
        filter: PublicationFilter?,
        sort: List<PublicationSort>?,
        first: Int?,
        after: String?,
        includePublicationCount: Boolean?,
        includeContents: Boolean?,
        contentFilter: ContentFilter?,
        contentSort: List<ContentSort>?,
        contentFirst: Int?,
        contentAfter: String?,
        includeBundledContent: Boolean?,
        includeResources: Boolean?,
        includeBlocks: Boolean?,
        includeHtml: Boolean?,
        includeSeoMetadata: Boolean?,
        includeContentCount: Boolean?,
        propertyFilter: PropertyFilter?,
    ) = PublicationsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        includePublicationCount = includePublicationCount.toOptional(),
        sort = sort.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeContents = includeContents.toOptional(),
        contentFilter = contentFilter.toOptional(),
        contentSort = contentSort.toOptional(),
        contentFirst = contentFirst.toOptional(),
        contentAfter = contentAfter.toOptional(),
        includeBundledContent = includeBundledContent.toOptional(),
        includeResources = includeResources.toOptional(),
        includeBlocks = includeBlocks.toOptional(),
        includeHtml = includeHtml.toOptional(),
        includeSeoMetadata = includeSeoMetadata.toOptional(),
        includeContentCount = includeContentCount.toOptional(),
        propertyFilter = propertyFilter.toOptional(),
    )

    /**
     * The access token is required and the refresh token is optional. No auth context is attached.
     */
    override fun getToken(
        accessToken: String,
        refreshToken: String?,
    ) = TokenQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        accessToken = accessToken,
        refreshToken = refreshToken.toOptional(),
    )

    /**
     * Sends only the external token with app and device info.
     */
    override fun getExternalToken(
        externalToken: String,
    ) = ExternalTokenQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        externalToken = externalToken,
    )

    /**
     * Uses elementsFirst/elementsAfter as a second pair of paging arguments for each collection's
     * elements, alongside the outer first/after pair.
     */
    override fun getCollections(
        filter: CollectionFilter?,
        sort: List<CollectionSort>?,
        first: Int?,
        after: String?,
        includeCollectionCount: Boolean?,
        includeElements: Boolean?,
        elementsFirst: Int?,
        elementsAfter: String?,
        includeBundledContent: Boolean?,
        includeResources: Boolean?,
        includeBlocks: Boolean?,
        includeHtml: Boolean?,
        includeSeoMetadata: Boolean?,
        includeContentCount: Boolean?,
        propertyFilter: PropertyFilter?
    ) = CollectionsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        sort = sort.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeCollectionCount = includeCollectionCount.toOptional(),
        includeElements = includeElements.toOptional(),
        elementsFirst = elementsFirst.toOptional(),
        elementsAfter = elementsAfter.toOptional(),
        includeBundledContent = includeBundledContent.toOptional(),
        includeResources = includeResources.toOptional(),
        includeBlocks = includeBlocks.toOptional(),
        includeHtml = includeHtml.toOptional(),
        includeSeoMetadata = includeSeoMetadata.toOptional(),
        includeContentCount = includeContentCount.toOptional(),
        propertyFilter = propertyFilter.toOptional(),
    )

    /**
     * Takes no arguments. The result depends entirely on the auth context built at call time.
     */
    override fun getAccountSettings() = AccountSettingsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
    )

    /**
     * Builds MenuItemsQuery, which is a different query from the MenuQuery returned by
     * getMenuPage.
     */
    override fun getMenus(
        filter: MenuFilter?,
        first: Int?,
        after: String?,
        includeMenuCount: Boolean?,
        includeItems: Boolean?
    ) = MenuItemsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeMenuCount = includeMenuCount.toOptional(),
        includeItems = includeItems.toOptional()
    )

    /**
     * Paged subscription lookup with an optional filter and sort. Every argument goes through
     * toOptional.
     */
    override fun getSubscriptions(
        filter: SubscriptionFilter?,
        sort: List<SubscriptionSort>?,
        first: Int?,
        after: String?,
        includeSubscriptionCount: Boolean?
    ) = SubscriptionsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        sort = sort.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeSubscriptionCount = includeSubscriptionCount.toOptional()
    )

    /**
     * Paged settings lookup. It takes no sort argument, unlike getSubscriptions.
     */
    override fun getSettings(
        filter: SettingFilter?,
        first: Int?,
        after: String?,
        includeSettingCount: Boolean?
    ) = SettingsQuery(
        appInfo = getAppInfo(),
        deviceInfo = buildDeviceInfo(),
        authContext = buildAuthContext(),
        filter = filter.toOptional(),
        first = first.toOptional(),
        after = after.toOptional(),
        includeSettingCount = includeSettingCount.toOptional(),
    )
}
