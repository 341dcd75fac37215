package tv.q.player.data.repo

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import org.junit.After
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore

/** A view model test's world: the repository over an in-memory database and the settings, closed after each test. */
abstract class InMemoryRepo {
    val app: Application = ApplicationProvider.getApplicationContext()
    val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
    val settings = SettingsStore(app)
    val repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, settings)

    @After
    fun close() = db.close()
}
