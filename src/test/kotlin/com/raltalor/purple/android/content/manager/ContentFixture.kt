package com.raltalor.purple.android.content.manager

import android.os.Environment
import androidx.room.Room
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * A content repository as the app joins it, on an in-memory database and Robolectric's storages.
 */
open class ContentFixture {
    protected val context = RuntimeEnvironment.getApplication()
    protected val database = Room.inMemoryDatabaseBuilder(context, ContentDatabase::class.java).build()
    protected val manager = ContentManager(database, AndroidStorageManager(context), OkHttpClient(), CoroutineScope(Dispatchers.Unconfined))
    protected val sdCard = context.getExternalFilesDir(null)!!.also { ShadowEnvironment.setExternalStorageState(it, Environment.MEDIA_MOUNTED) }
}
