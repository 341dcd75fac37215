/*
 * Hashes a playlist's identifying fields into a stable hex fingerprint for continue-watching
 * checks.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Fingerprint for continue-watching compatibility: changing the playlist id, any stream identity
 * or its EPG source starts new IPTV content.
 * The encoding is length-prefixed, so null is distinct from an empty string and concatenation
 * cannot make two fields collide.
 */
object PlaylistSourceKey {
    /**
     * The fields are hashed in a fixed order; reordering the list changes every key.
     */
    fun of(playlist: PlaylistEntity): String = MessageDigest.getInstance("SHA-256").run {
        for (field in listOf(
            playlist.id,
            playlist.type,
            playlist.server,
            playlist.username,
            playlist.password,
            playlist.m3uUrl,
            playlist.epgUrl,
            playlist.userAgent,
        )) {
            val bytes = field?.toByteArray(Charsets.UTF_8)
            // Each field is prefixed with its 4-byte length, using -1 for null and 0 for an empty
            // string.
            update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes?.size ?: -1).array())
            if (bytes != null) update(bytes)
        }
        // 32 digest bytes give 64 lowercase hex characters; masking with 0xff stops negative bytes
        // printing as sign-extended values.
        digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
