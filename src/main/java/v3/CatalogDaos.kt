package v3

import androidx.room.Dao
import dao.BaseDao

/*
 * The DAOs of the catalog database: each writes its table through the shared BaseDao operations.
 */

@Dao
interface PublicationDao : BaseDao<PublicationEntity>

/**
 * Like the other DAOs here, it adds no method of its own beyond BaseDao's.
 */
@Dao
interface IssueDao : BaseDao<IssueEntity>

@Dao
interface PreviewIssueDao : BaseDao<PreviewIssueEntity>

@Dao
interface SubscriptionDao : BaseDao<SubscriptionEntity>

@Dao
interface PromoContentDao : BaseDao<PromoContentEntity>

@Dao
interface ThumbnailDao : BaseDao<ThumbnailEntity>

@Dao
interface PropertyDao : BaseDao<PropertyEntity>
