/*
 * Creates and caches HTTP-backed XAR sources per package bundle. getOrCreateXarSource finds or
 * creates the bundle's ExpiringCache. That cache's factory resolves the bundle URL through the
 * content settings, makes one GET to learn the URL reached after redirects, and builds an
 * HttpXarSource with the custom table-of-contents parser. A source is rebuilt on the first request
 * made after 50 minutes, and clearSources drops every cached source.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.xar.HttpXarSource
import com.raltalor.xar.XarSource
import app.content.ContentRepository
import app.content.ContentSettings
import java.util.concurrent.TimeUnit
import app.logging.LoggerHolder
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@Suppress("unused")
internal class XarCache(
    contentManager: ContentRepository,
    private val okHttpClient: OkHttpClient
) {

    companion object : LoggerHolder()

    /**
     * Settings are fetched on first use only and must be non-null, otherwise requireNotNull throws
     * IllegalArgumentException.
     */
    private val urlProvider: Lazy<ContentSettings> = lazy {
        requireNotNull(contentManager.getSettings())
    }

    private fun getXarSource(packageBundle: PackageBundle): XarSource {
        val xarFileUrl = urlProvider.value.toUrl(packageBundle)
        // Follow redirects once to use the final URL; fall back to the original URL on failure
        val finalUrl: HttpUrl = try {
            // response.request.url is the URL of the last request made after redirects; use closes
            // the response, and only that URL is kept.
            okHttpClient.newCall(
                Request.Builder()
                    .url(xarFileUrl)
                    .get()
                    .build()
            ).execute().use { response ->
                response.request.url
            }
        } catch (e: Exception) {
            xarFileUrl
        }
        return HttpXarSource(finalUrl.toString(), okHttpClient).apply {
            customParser = PurpleXarTocParser()
        }
    }

    /**
     * Entries are keyed by PackageBundle equality and are removed only by clearSources.
     */
    private val sourceCache = mutableMapOf<PackageBundle, ExpiringCache<XarSource>>()

    fun clearSources() {
        sourceCache.clear()
    }

    fun getOrCreateXarSource(packageBundle: PackageBundle): XarSource {
        // The ExpiringCache constructor builds its first source at once, so a missing entry costs
        // a network request here.
        val expiringCache = sourceCache[packageBundle] ?: ExpiringCache(
            amount = 50,
            unit = TimeUnit.MINUTES,
            factory = {
                logger.logDebug { "Creating new XarSource for $packageBundle" }
                getXarSource(packageBundle)
            }
        ).also { expiringCache ->
            sourceCache[packageBundle] = expiringCache
        }
        return expiringCache.get()
    }
}
