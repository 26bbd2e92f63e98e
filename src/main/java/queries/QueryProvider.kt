/*
 * Declares one factory method per catalog GraphQL operation, each returning the matching generated
 * query class from the catalog package. Most list operations share one shape: a filter, an
 * optional sort list, first and after for paging, a count flag, and include flags for the parts of
 * each item. Single-item and token calls take their required strings instead. Nearly every
 * argument defaults to null, so callers name only the ones they need. The toOptional extension at
 * the end turns such a nullable Kotlin value into Apollo's Optional for the query variables.
 */
package queries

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
import com.raltalor.purple.android.catalog.type.SearchField
import com.apollographql.apollo.api.Optional

/**
 * Builds the catalog server's GraphQL queries; an argument left null is not sent.
 */
interface QueryProvider {
    /**
     * The arguments come in two sets: filter, sort, first and after for the pages themselves, and
     * a second content-prefixed set (contentFilter, contentSort, contentFirst, contentAfter)
     * placed next to includeContents.
     */
    fun getPages(
        filter: PageFilter? = null,
        sort: List<PageSort>? = null,
        first: Int? = null,
        after: String? = null,
        includeTaxonomyCount: Boolean? = null,
        includeTaxonomySeoMetadata: Boolean? = null,
        includeContents: Boolean? = null,
        contentFilter: ContentFilter? = null,
        contentSort: List<ContentSort>? = null,
        contentFirst: Int? = null,
        contentAfter: String? = null,
        includeBundledContent: Boolean? = null,
        includeResources: Boolean? = null,
        includeBlocks: Boolean? = null,
        includeHtml: Boolean? = null,
        includeSeoMetadata: Boolean? = null,
        includeContentCount: Boolean? = null,
        propertyFilter: PropertyFilter? = null,
    ): PagesQuery

    /**
     * Takes just the refresh token, which has no default, so a caller must always supply it.
     */
    fun getRefreshToken(refreshToken: String): RefreshTokenQuery

    /**
     * Only productId is required; the flags after includeProductCount are the same include flags
     * and propertyFilter that getContents takes.
     */
    fun getProduct(
        productId: String,
        includeSubscriptionCount: Boolean? = null,
        includeProductCount: Boolean? = null,
        includeBundledContent: Boolean? = null,
        includeResources: Boolean? = null,
        includeBlocks: Boolean? = null,
        includeHtml: Boolean? = null,
        includeSeoMetadata: Boolean? = null,
        includeContentCount: Boolean? = null,
        propertyFilter: PropertyFilter? = null,
    ): ProductQuery

    /**
     * Has no sort argument; maxUnlockableContents and unlockableContentsFilter are a separate
     * limit and filter that sit beside the first/after paging.
     */
    fun getProductUnlock(
        filter: UnlockableFilter? = null,
        maxUnlockableContents: Int? = null,
        unlockableContentsFilter: ContentFilter? = null,
        first: Int? = null,
        after: String? = null,
        includeProductCount: Boolean? = null,
        includeContentCount: Boolean? = null,
    ): ProductUnlockQuery

    /**
     * Takes several codes at once as one list, in a single query.
     */
    fun getSubscriptionCodes(subscriptionCodes: List<String>): SubscriptionCodesQuery

    /**
     * The mode is a generated enum from the catalog type package and has no default.
     */
    fun getAssignment(assignmentMode: AssignmentMode): AssignmentQuery

    /**
     * Takes no arguments, like getAccountSettings.
     */
    fun getAccount(): AccountQuery

    /**
     * Built from the access token alone, whereas getToken also accepts an optional refresh token.
     */
    fun getAccessToken(accessToken: String): AccessTokenQuery

    /**
     * Redirects list with the common filter, first, after and count shape, but no sort.
     */
    fun getRedirects(
        filter: RedirectFilter? = null,
        first: Int? = null,
        after: String? = null,
        includeRedirectCount: Boolean? = null,
    ): RedirectsQuery

    /**
     * The include flags and propertyFilter here recur unchanged in getPages, getProduct, search,
     * getPublications and getCollections.
     */
    fun getContents(
        filter: ContentFilter? = null,
        sort: List<ContentSort>? = null,
        first: Int? = null,
        after: String? = null,
        includeBundledContent: Boolean? = null,
        includeResources: Boolean? = null,
        includeBlocks: Boolean? = null,
        includeHtml: Boolean? = null,
        includeSeoMetadata: Boolean? = null,
        includeContentCount: Boolean? = null,
        propertyFilter: PropertyFilter? = null,
    ): ContentsQuery

    /**
     * Takes the path as a list of segments rather than one joined string.
     */
    fun getPathSegments(pathSegments: List<String>): PathQuery

    /**
     * The filter is required here, unlike in getContents where it defaults to null, and after is
     * the only paging argument.
     */
    fun getPageByFilter(filter: ContentFilter, after: String? = null): PageByFilterQuery

    /**
     * Same parameters as getPageByFilter, but it returns a MenuQuery.
     */
    fun getMenuPage(filter: ContentFilter, after: String? = null): MenuQuery

    /**
     * Only phrase is required; findAll and fuzzy are Boolean switches, the ordering comes as two
     * separate lists (sortPages and sortResults), and the shared include flags follow the paging
     * arguments.
     */
    fun search(
        phrase: String,
        fields: List<SearchField>? = null,
        findAll: Boolean? = null,
        fuzzy: Boolean? = null,
        sortPages: List<SortPages>? = null,
        sortResults: List<SortResults>? = null,
        contentFilter: ContentFilter? = null,
        first: Int? = null,
        after: String? = null,
        includeSearchCount: Boolean? = null,
        includeBundledContent: Boolean? = null,
        includeResources: Boolean? = null,
        includeBlocks: Boolean? = null,
        includeHtml: Boolean? = null,
        includeSeoMetadata: Boolean? = null,
        includeContentCount: Boolean? = null,
        propertyFilter: PropertyFilter? = null,
    ): SearchQuery

    /**
     * The password may be left null, so a login query can be built from the username alone.
     */
    fun getLogin(username: String, password: String? = null): LoginQuery

    /**
     * The store receipts come as a list, and the consume options are optional.
     */
    fun getPurchase(receipts: List<Receipt>, consumeOptions: ConsumeOptions? = null): PurchaseQuery

    /**
     * Uses the same two-level layout as getPages: publication filter, sort and paging first, then
     * the content-prefixed set next to includeContents.
     */
    fun getPublications(
        filter: PublicationFilter? = null,
        sort: List<PublicationSort>? = null,
        first: Int? = null,
        after: String? = null,
        includePublicationCount: Boolean? = null,
        includeContents: Boolean? = null,
        contentFilter: ContentFilter? = null,
        contentSort: List<ContentSort>? = null,
        contentFirst: Int? = null,
        contentAfter: String? = null,
        includeBundledContent: Boolean? = null,
        includeResources: Boolean? = null,
        includeBlocks: Boolean? = null,
        includeHtml: Boolean? = null,
        includeSeoMetadata: Boolean? = null,
        includeContentCount: Boolean? = null,
        propertyFilter: PropertyFilter? = null,
    ): PublicationsQuery

    /**
     * The access token is required and the refresh token defaults to null.
     */
    fun getToken(accessToken: String, refreshToken: String? = null): TokenQuery

    /**
     * Takes one external token string, which has no default.
     */
    fun getExternalToken(externalToken: String): ExternalTokenQuery

    /**
     * The elementsFirst and elementsAfter arguments form a second first/after pair beside
     * includeElements, apart from the collection paging.
     */
    fun getCollections(
        filter: CollectionFilter? = null,
        sort: List<CollectionSort>? = null,
        first: Int? = null,
        after: String? = null,
        includeCollectionCount: Boolean? = null,
        includeElements: Boolean? = null,
        elementsFirst: Int? = null,
        elementsAfter: String? = null,
        includeBundledContent: Boolean? = null,
        includeResources: Boolean? = null,
        includeBlocks: Boolean? = null,
        includeHtml: Boolean? = null,
        includeSeoMetadata: Boolean? = null,
        includeContentCount: Boolean? = null,
        propertyFilter: PropertyFilter? = null,
    ): CollectionsQuery

    /**
     * Takes no arguments; compare getSettings, which lists settings with a filter and paging.
     */
    fun getAccountSettings(): AccountSettingsQuery

    /**
     * Menus list with no sort; includeItems sits next to the count flag.
     */
    fun getMenus(
        filter: MenuFilter? = null,
        first: Int? = null,
        after: String? = null,
        includeMenuCount: Boolean? = null,
        includeItems: Boolean? = null,
    ): MenuItemsQuery

    /**
     * Subscriptions list with sort, paging and a count flag, but none of the content include
     * flags.
     */
    fun getSubscriptions(
        filter: SubscriptionFilter? = null,
        sort: List<SubscriptionSort>? = null,
        first: Int? = null,
        after: String? = null,
        includeSubscriptionCount: Boolean? = null,
    ): SubscriptionsQuery

    /**
     * Settings list with the filter, first, after and count shape, and no sort.
     */
    fun getSettings(
        filter: SettingFilter? = null,
        first: Int? = null,
        after: String? = null,
        includeSettingCount: Boolean? = null,
    ): SettingsQuery
}

/**
 * A value for a query variable: present unless null.
 */
fun <T : Any> T?.toOptional(): Optional<T> = Optional.presentIfNotNull(this)
