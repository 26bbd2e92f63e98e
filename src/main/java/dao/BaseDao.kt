package dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * The write operations that every DAO shares. An insert replaces a row with the same key.
 */
interface BaseDao<T> {

    /**
     * REPLACE drops the row with the same key and writes the new one whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg items: T)

    @Update
    suspend fun update(vararg items: T)

    @Delete
    suspend fun delete(vararg items: T)
}
