/*
 * Converts LibraryState to and from a JSON object with a scopes array, one object per scope
 * holding two strings, seven string arrays and a boolean. decode rejects the whole input on any
 * shape or type mismatch, and encode writes every field.
 */
package tv.q.player.data.library

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object LibraryCodec {
    // Malformed input yields an empty state.
    fun decode(raw: String): LibraryState = try {
        val scopes = Json.parseToJsonElement(raw).jsonObject["scopes"] as? JsonArray
            ?: error("scopes")
        LibraryState(scopes.map { element ->
            val scope = element.jsonObject
            fun text(key: String) =
                (scope[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error(key)
            // A missing list decodes as empty, but a non-array value or any non-string element
            // fails.
            fun ids(key: String) = scope[key]?.jsonArray?.map {
                (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error(key)
            }.orEmpty()

            LibraryScope(
                playlistId = text("playlistId"),
                profileId = text("profileId"),
                tvCategoryIds = ids("tvCategoryIds"),
                homeCategoryIds = ids("homeCategoryIds"),
                tvOrder = ids("tvOrder"),
                excludedTvIds = ids("excludedTvIds").toSet(),
                movieOrder = ids("movieOrder"),
                seriesOrder = ids("seriesOrder"),
                guideCategoryOrder = ids("guideCategoryOrder"),
                guideCategoryManual = scope["guideCategoryManual"]?.let {
                    (it as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull
                        ?: error("guideCategoryManual")
                } ?: false,
                myListIds = ids("myListIds"),
            )
        })
    } catch (e: IllegalArgumentException) {
        LibraryState()
    } catch (e: IllegalStateException) {
        LibraryState()
    }

    fun encode(state: LibraryState): String = buildJsonObject {
        put("scopes", buildJsonArray {
            state.scopes.forEach { scope ->
                add(buildJsonObject {
                    put("playlistId", scope.playlistId)
                    put("profileId", scope.profileId)
                    fun ids(key: String, values: Collection<String>) {
                        put(key, buildJsonArray { values.forEach { add(it) } })
                    }
                    ids("tvCategoryIds", scope.tvCategoryIds)
                    ids("homeCategoryIds", scope.homeCategoryIds)
                    ids("tvOrder", scope.tvOrder)
                    // The set is written in its iteration order and read back as a set.
                    ids("excludedTvIds", scope.excludedTvIds)
                    ids("movieOrder", scope.movieOrder)
                    ids("seriesOrder", scope.seriesOrder)
                    ids("guideCategoryOrder", scope.guideCategoryOrder)
                    put("guideCategoryManual", scope.guideCategoryManual)
                    ids("myListIds", scope.myListIds)
                })
            }
        })
    }.toString()
}
