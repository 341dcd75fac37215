/*
 * Serialises a My List backup as a versioned JSON object holding one library scope and a list of
 * (id, kind) favourites, and parses it back, returning null on any mismatch or failure. The scope
 * passes through LibraryCodec wrapped in a one-element "scopes" array, so both codecs share one
 * form. Restoring into another playlist goes through rebound and then attached: ids are moved from
 * the backup's playlist prefix to the new one, then filtered against what the new catalogue holds.
 * compatible, hasSelection, digest and summary each work on an already decoded backup.
 */
package tv.q.player.data.library

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Encodes and decodes the My List backup document and rebinds its ids to another playlist.
 */
object MyListBackupCodec {
    const val Version = 1
    const val FileName = "q-mylist-backup.json"

    fun encode(
        savedAtMs: Long,
        scope: LibraryScope,
        favourites: List<Pair<String, String>>,
        sourceKey: String? = null,
        catalogueKey: String? = null
    ): String = buildJsonObject {
        put("version", Version)
        put("savedAtMs", savedAtMs)
        sourceKey?.let { put("sourceKey", it) }
        catalogueKey?.let { put("catalogueKey", it) }
        // The scope is written in the same form LibraryCodec uses for its "scopes" entries.
        put("scope", Json.parseToJsonElement(LibraryCodec.encode(LibraryState(listOf(scope))))
            .jsonObject["scopes"]!!.jsonArray[0])
        putJsonArray("favourites") {
            // Rewriting an id to its own playlist serves as a format check: it yields null unless
            // the id starts with the scope's playlistId, a dash and a known type suffix, so
            // foreign or malformed ids are dropped. distinct removes repeated pairs only, not one
            // id listed with two kinds.
            favourites.filter { (id, kind) ->
                rewriteId(id, scope.playlistId, scope.playlistId) != null &&
                    kind in setOf("LIVE", "MOVIE", "SERIES")
            }.distinct().forEach { (id, kind) ->
                add(buildJsonObject {
                    put("id", id)
                    put("kind", kind)
                })
            }
        }
    }.toString()

    /**
     * Returns null when the version is not exactly 1, when the scope is missing or decodes to
     * nothing, or when anything throws, such as malformed JSON or a favourite row that is not an
     * object; a missing savedAtMs becomes 0.
     */
    fun decode(raw: String): MyListBackup? { return try {
        val root = Json.parseToJsonElement(raw).jsonObject
        // Reading the primitive's content accepts both the number 1 and the string "1".
        if ((root["version"] as? JsonPrimitive)?.content?.toIntOrNull() != Version) return null
        val savedAtMs = (root["savedAtMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        val scopeElement = root["scope"] ?: return null
        // The lone scope is wrapped back into the "scopes" array shape so LibraryCodec can parse
        // it unchanged.
        val normalised = buildJsonObject {
            putJsonArray("scopes") { add(scopeElement) }
        }.toString()
        val scope = LibraryCodec.decode(normalised).scopes.firstOrNull() ?: return null
        MyListBackup(
            savedAtMs = savedAtMs,
            scope = scope,
            favourites = (root["favourites"] as? JsonArray ?: emptyList()).mapNotNull { element ->
                val row = element.jsonObject
                val id = (row["id"] as? JsonPrimitive)?.content?.takeIf(String::isNotBlank)
                val kind = (row["kind"] as? JsonPrimitive)?.content?.takeIf(String::isNotBlank)
                // Bad rows are skipped rather than failing the decode; kind is not checked against
                // LIVE, MOVIE or SERIES here, attached does that later by matching the catalogue.
                if (id == null || kind == null || "://" in id || "://" in kind) null
                else id to kind
            },
            sourceKey = (root["sourceKey"] as? JsonPrimitive)?.content,
            catalogueKey = (root["catalogueKey"] as? JsonPrimitive)?.content
        )
    } catch (_: Exception) {
        null
    } }

    /**
     * Example: with old "p1" and current "p2", "p1-M-42" has suffix "M-42", which matches, giving
     * "p2-M-42"; "p1-X-1", "p2-M-42" or any id holding "://" (plain or percent-encoded) gives
     * null. A blank old or current always gives null.
     */
    fun rewriteId(id: String, old: String, current: String): String? {
        if (old.isBlank() || current.isBlank() || !id.startsWith("$old-")) return null
        val suffix = id.removePrefix("$old-")
        if (suffix.matches(Regex("(?:L|M|S|G|ch|vod|ser)-[^\\s]+")) &&
            "://" !in id && !id.contains("%3a%2f%2f", ignoreCase = true)
        ) return "$current-$suffix"
        return null
    }

    private fun reboundIds(backup: MyListBackup, playlistId: String, ids: Collection<String>): List<String> =
        ids.mapNotNull { rewriteId(it, backup.scope.playlistId, playlistId) }.distinct()

    /**
     * Every id list moves to the new playlist and the profile is reassigned; ids failing rewriteId
     * are dropped and duplicates collapse, with the first position kept.
     */
    fun rebound(backup: MyListBackup, playlistId: String, profileId: String): LibraryScope =
        backup.scope.copy(
            playlistId = playlistId,
            profileId = profileId,
            tvCategoryIds = reboundIds(backup, playlistId, backup.scope.tvCategoryIds),
            homeCategoryIds = reboundIds(backup, playlistId, backup.scope.homeCategoryIds),
            tvOrder = reboundIds(backup, playlistId, backup.scope.tvOrder),
            excludedTvIds = reboundIds(backup, playlistId, backup.scope.excludedTvIds).toSet(),
            movieOrder = reboundIds(backup, playlistId, backup.scope.movieOrder),
            seriesOrder = reboundIds(backup, playlistId, backup.scope.seriesOrder),
            guideCategoryOrder = reboundIds(backup, playlistId, backup.scope.guideCategoryOrder),
            myListIds = reboundIds(backup, playlistId, backup.scope.myListIds)
        )

    /**
     * available maps item ids to their kind and categories maps category ids to their kind;
     * anything absent or of the wrong kind is removed.
     */
    fun attached(
        backup: MyListBackup,
        playlistId: String,
        profileId: String,
        available: Map<String, String>,
        categories: Map<String, String>
    ): MyListBackup {
        val scope = rebound(backup, playlistId, profileId)
        val scoped = scope.copy(
            tvCategoryIds = scope.tvCategoryIds.filter { categories[it] == "LIVE" },
            homeCategoryIds = scope.homeCategoryIds.filter {
                categories[it] in setOf("LIVE", "MOVIE", "SERIES")
            },
            guideCategoryOrder = scope.guideCategoryOrder.filter { categories[it] == "LIVE" },
            tvOrder = scope.tvOrder.filter { available[it] == "LIVE" },
            excludedTvIds = scope.excludedTvIds.filter { available[it] == "LIVE" }.toSet(),
            movieOrder = scope.movieOrder.filter { available[it] == "MOVIE" },
            seriesOrder = scope.seriesOrder.filter { available[it] == "SERIES" },
            myListIds = scope.myListIds.filter { available[it] in setOf("LIVE", "MOVIE", "SERIES") }
        )
        // A favourite survives only if its rewritten id exists in the new catalogue with the same
        // kind it was saved with.
        val favourites = backup.favourites.mapNotNull { (oldId, kind) ->
            rewriteId(oldId, backup.scope.playlistId, playlistId)
                ?.takeIf { id -> available[id] == kind }
                ?.let { it to kind }
        }.distinct()
        return backup.copy(scope = scoped, favourites = favourites)
    }

    /**
     * Order and exclusion lists alone do not count as a selection.
     */
    fun hasSelection(backup: MyListBackup): Boolean =
        backup.favourites.isNotEmpty() ||
            backup.scope.tvCategoryIds.isNotEmpty() ||
            backup.scope.homeCategoryIds.isNotEmpty()

    /**
     * A backup without a sourceKey is accepted anywhere; otherwise the source must match, or both
     * catalogue keys must be present and equal, so two nulls never match.
     */
    fun compatible(backup: MyListBackup, sourceKey: String, catalogueKey: String?): Boolean =
        backup.sourceKey == null ||
            backup.sourceKey == sourceKey ||
            (backup.catalogueKey != null && backup.catalogueKey == catalogueKey)

    fun digest(parts: Iterable<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { part ->
            val bytes = part.toByteArray(Charsets.UTF_8)
            // Each part is prefixed with its byte length, so ["ab","c"] hashes "2:ab1:c" and
            // ["a","bc"] hashes "1:a2:bc", keeping them distinct.
            digest.update("${bytes.size}:".toByteArray(Charsets.UTF_8))
            digest.update(bytes)
        }
        // Gives 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun summary(backup: MyListBackup): String {
        val movies = backup.favourites.count { it.second == "MOVIE" }
        val series = backup.favourites.count { it.second == "SERIES" }
        val tv = backup.favourites.count { it.second == "LIVE" }
        // "groups" counts tvCategoryIds, "TV" counts tvOrder and "starred" counts LIVE favourites.
        return "${backup.scope.tvCategoryIds.size} groups · ${backup.scope.tvOrder.size} TV · " +
            "$tv starred · $movies movies · $series series"
    }
}
