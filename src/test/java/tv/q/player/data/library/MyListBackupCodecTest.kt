/*
 * Checks MyListBackupCodec. A backup encoded from a library scope and its favourites decodes back
 * to an equal scope, and rebound moves it onto another playlist and profile by rewriting its ids.
 * Input the codec cannot read decodes to null.
 */
package tv.q.player.data.library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MyListBackupCodecTest {
    @Test
    fun backupRoundTripsAndMovesToAnotherPlaylist() {
        val scope = LibraryScope("p1", "1", tvOrder = listOf("p1-L-3", "p1-ch-9"), movieOrder = listOf("p1-M-42"),
            guideCategoryManual = true, myListIds = listOf("p1-M-42"))
        val raw = MyListBackupCodec.encode(5L, scope, listOf("p1-M-42" to "MOVIE", "http://x" to "MOVIE", "p1-M-42" to "MOVIE"))
        val backup = MyListBackupCodec.decode(raw)!!
        assertEquals(scope, backup.scope)
        // Malformed ids and repeats are dropped on the way out.
        assertEquals(listOf("p1-M-42" to "MOVIE"), backup.favourites)

        // rebound swaps the p1 prefix for p2 in every ordered id and every my-list id, so p1-L-3
        // becomes p2-L-3, and it sets profile 2.
        val moved = MyListBackupCodec.rebound(backup, "p2", "2")
        assertEquals(listOf("p2-L-3", "p2-ch-9"), moved.tvOrder)
        assertEquals(listOf("p2-M-42"), moved.myListIds)
        assertEquals("2", moved.profileId)
    }

    @Test
    fun unreadableBackupsAreRefused() {
        assertNull(MyListBackupCodec.decode("not json"))
        // A version 2 backup is refused even though it has a scope.
        assertNull(MyListBackupCodec.decode("""{"version":2,"scope":{"playlistId":"p","profileId":"1"}}"""))
        // A version 1 backup with no scope is refused as well.
        assertNull(MyListBackupCodec.decode("""{"version":1}"""))
        // rewriteId returns null for p1-X-1 although its prefix matches, so the part after the
        // prefix is checked too.
        assertNull(MyListBackupCodec.rewriteId("p1-X-1", "p1", "p2"))
    }
}
