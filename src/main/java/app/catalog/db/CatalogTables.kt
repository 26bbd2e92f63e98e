/*
 * Shared table, column and index names for the catalog SQL, plus the column list and preview query
 * that the joined views and lookups insert into their statements.
 */
package app.catalog.db

/**
 * The view and query strings are built from this constant, so a rename carries into them.
 */
const val TABLE_PUBLICATIONS = "catalog_publications"
/**
 * The joins write .id as literal text rather than using this constant.
 */
const val COLUMN_PUBLICATIONS_ID_NAME = "id"

/**
 * Bundle table and index names kept as constants so SQL text can refer to them; each must match
 * the schema name it stands for.
 */
const val TABLE_BUNDLES = "catalog_bundles"
const val INDEX_BUNDLES_ID_NAME = "index_catalog_bundles_id"
const val COLUMN_BUNDLES_ID_NAME = "id"
const val COLUMN_BUNDLES_NAME_NAME = "name"
const val COLUMN_BUNDLES_ALIAS_NAME = "alias"
const val COLUMN_BUNDLES_EXTERNAL_ID_NAME = "externalId"
const val COLUMN_BUNDLES_IS_PURCHASABLE_NAME = "isPurchasable"
const val COLUMN_BUNDLES_IS_PURCHASED_NAME = "isPurchased"
const val COLUMN_BUNDLES_PURCHASED_BY_NAME = "purchasedBy"
const val COLUMN_BUNDLES_PRODUCT_ID_NAME = "productId"
const val COLUMN_BUNDLES_DELETE_ON_LOGOUT_NAME = "deleteOnLogout"
const val COLUMN_BUNDLES_PROPERTIES_NAME = "properties"
const val COLUMN_BUNDLES_PUBLICATION_ID_NAME = "publicationId"

/** The joined publication's columns as a result's `@Embedded(prefix = "publication_")` reads them. */
const val PUBLICATION_COLUMNS = "$TABLE_PUBLICATIONS.id AS publication_id, $TABLE_PUBLICATIONS.name AS publication_name, " +
    "$TABLE_PUBLICATIONS.type AS publication_type, $TABLE_PUBLICATIONS.tocPageLabelsEnabled AS publication_tocPageLabelsEnabled, " +
    "$TABLE_PUBLICATIONS.tocStyle AS publication_tocStyle, $TABLE_PUBLICATIONS.properties AS publication_properties"

/** Preview issues with their publication; a preview whose issue is not stored is left out. */
const val SELECT_PREVIEW_ISSUES = "SELECT catalog_preview_issues.*, $PUBLICATION_COLUMNS FROM catalog_preview_issues " +
    "INNER JOIN $TABLE_PUBLICATIONS ON $TABLE_PUBLICATIONS.id = catalog_preview_issues.publicationId " +
    "INNER JOIN issues ON issues.id = catalog_preview_issues.issueId"
