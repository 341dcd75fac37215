/*
 * Each created source gets its own new fallback instance, so no fallback source is shared.
 */
package tv.q.player.player

import androidx.media3.datasource.DataSource

// Wraps every source created by the fallback factory in a VodLineSource.
class VodLineFactory(
    private val fallback: DataSource.Factory
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        VodLineSource(fallback.createDataSource())
}
