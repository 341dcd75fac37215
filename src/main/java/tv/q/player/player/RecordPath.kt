/*
 * Builds the list of places recordings can be written and picks the folder to use. drives gathers
 * writable directories from the app's external files dirs and from StorageManager volumes, then
 * hands them to picker, which merges volumes on the same mount. catalog classifies and labels
 * them, and withLetters prefixes drive letters. Each entry then gets capacity, accessibility and
 * identity details. resolve and labelFor turn a saved path into a directory or a Settings label; a
 * null or blank path always means the internal folder.
 */
package tv.q.player.player

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import java.io.File

/**
 * Where recordings are written.
 *
 * Offers the app-private folder plus every writable storage choice found
 * through the app's external files dirs and Android's StorageManager.
 */
object RecordPath {

    /**
     * The app-private fallback recordings directory, created if missing.
     * This is where recordings land when no folder has been chosen. It's
     * app-private, so writing requires no storage permission.
     */
    fun internalDir(context: Context): File {
        val dir = File(context.filesDir, "recordings")
        // mkdirs runs on every call and its result is ignored, so an existing folder is not an
        // error.
        dir.mkdirs()
        return dir
    }

    /**
     * The directory recordings should be written to: [chosenPath] when it is
     * set, or the app-private [internalDir] otherwise. The chosen path is
     * returned as a [File] whether or not it currently exists.
     */
    fun resolve(context: Context, chosenPath: String?): File {
        // The internal folder is created even when a chosen path wins, so the fallback always
        // exists.
        val internal = internalDir(context)
        return if (!chosenPath.isNullOrBlank()) File(chosenPath) else internal
    }

    /**
     * Heuristic: does [path] or [label] look like a network/NAS mount?
     */
    fun looksNetwork(path: String, label: String): Boolean {
        // Path and label are joined with a space so a keyword cannot form across the boundary.
        // Matching is by substring, so a label "Home NAS" gives "home nas" and returns true, as
        // does any longer word containing "nas".
        val hay = (path + " " + label).lowercase()
        return listOf("nas", "smb", "nfs", "cifs", "network").any { it in hay }
    }

    /**
     * Every destination that may be offered: internal private recordings,
     * one entry per volume not on the internal path, and the custom folder
     * if any. Blank and duplicate paths are skipped.
     *
     * Order is stable: Internal → volumes (in the order given) → Custom folder.
     */
    fun catalog(internalPath: String, volumes: List<StorageVolumeInfo>, customPath: String? = null): List<RecordDrive> {
        val out = mutableListOf<RecordDrive>()
        val seen = HashSet<String>()
        fun add(d: RecordDrive) {
            // Blank paths return before touching seen. Duplicates are exact string matches, so the
            // first entry for a path wins and later ones are dropped.
            val key = d.path.takeIf { it.isNotBlank() } ?: return
            if (seen.add(key)) out += d.copy(path = key)
        }
        add(
            RecordDrive(
                id = "internal",
                label = "Internal storage",
                path = internalPath,
                kind = RecordDriveKind.Internal,
            ),
        )
        for (v in volumes) {
            // This comparison ignores case, unlike the dedupe in add, so a volume path differing
            // from internalPath only in case is still skipped.
            if (v.path.equals(internalPath, ignoreCase = true)) continue
            // Network is tested before removable, so a removable volume whose label mentions "smb"
            // is classed as Network, not Usb.
            val kind = when {
                looksNetwork(v.path, v.label) -> RecordDriveKind.Network
                v.removable -> RecordDriveKind.Usb
                else -> RecordDriveKind.Shared
            }
            val label = when (kind) {
                RecordDriveKind.Usb -> v.label.ifBlank { "Removable storage" }
                RecordDriveKind.Network -> {
                    val l = v.label.ifBlank { "Network storage" }
                    // A network label already naming NAS or network is kept; otherwise it is
                    // prefixed, so "Share" becomes "Network · Share".
                    if (l.contains("nas", true) || l.contains("network", true)) l else "Network · $l"
                }
                else -> v.label.ifBlank { "Shared storage" }
            }
            add(RecordDrive(id = v.id, label = label, path = v.path, kind = kind))
        }
        if (!customPath.isNullOrBlank()) {
            add(
                RecordDrive(
                    id = "custom",
                    label = "Custom folder",
                    path = customPath,
                    kind = RecordDriveKind.Custom,
                ),
            )
        }
        return out
    }

    /**
     * The selectable destination list. Volumes are collapsed to one per mount
     * (a later volume replaces an earlier one only when its path is the
     * selected one), then catalogued and given drive letters.
     */
    fun picker(
        internalPath: String,
        volumes: List<StorageVolumeInfo>,
        selectedPath: String? = null,
    ): List<RecordDrive> {
        val byPath = LinkedHashMap<String, StorageVolumeInfo>()
        for (v in volumes) {
            // Volumes without a mountId group by "primary" or by their own path, so only entries
            // reported on the same mount collapse.
            val mountKey = v.mountId ?: if (v.primary) "primary" else v.path
            // The first volume per mount is kept unless a later one's path equals selectedPath.
            // That way the user's current choice survives the merge.
            if (byPath.containsKey(mountKey) && v.path != selectedPath) continue
            byPath[mountKey] = v
        }
        // selectedPath also serves as the custom folder. When it matches a listed volume,
        // catalog's dedupe drops the Custom entry and the volume row stands.
        return withLetters(catalog(internalPath, byPath.values.toList(), selectedPath))
    }

    /** Prefixes each label with a Windows-style drive letter, from C: up to Z:. */
    fun withLetters(drives: List<RecordDrive>): List<RecordDrive> {
        var letter = 'C'
        return drives.map { d ->
            val prefix = "$letter:"
            // The letter stops advancing at Z. With 25 drives, the 24th and 25th both get "Z:".
            if (letter < 'Z') letter += 1
            d.copy(label = "$prefix  ${shortName(d)}")
        }
    }

    /** Short description for a recording destination (drive row). */
    fun shortName(d: RecordDrive): String = when (d.kind) {
        RecordDriveKind.Internal -> "Internal"
        RecordDriveKind.Usb -> {
            // A label "USB · Stick" becomes "Stick", taken from the else branch. A blank remainder
            // falls back to "Removable storage".
            val base = d.label.removePrefix("USB · ").trim()
            when {
                base.equals("USB storage", true) || base.equals("USB", true) -> "USB"
                base.startsWith("USB") -> base
                else -> base.ifBlank { "Removable storage" }
            }
        }
        RecordDriveKind.Network -> {
            val base = d.label.removePrefix("Network · ").trim()
            // Labels that only got the "Network · " prefix in catalog, such as "Network · Share",
            // shorten to just "Network".
            if (base.contains("NAS", true) || base.contains("Network", true)) base else "Network"
        }
        RecordDriveKind.Shared -> {
            // "Shared storage" or a blank label gives "Shared"; a label "Photos" gives "Shared ·
            // Photos".
            d.label.takeIf { it.isNotBlank() && it != "Shared storage" }?.let { "Shared · $it" } ?: "Shared"
        }
        RecordDriveKind.Custom -> "Folder"
    }

    /**
     * Drive information for the internal folder, every writable app-private
     * external recordings dir and StorageManager volume, and the custom
     * folder, with capacity, accessibility and storage identity filled in.
     */
    fun drives(context: Context, customPath: String? = null): List<RecordDrive> {
        val internalPath = internalDir(context).absolutePath
        val sm = context.getSystemService(StorageManager::class.java)
        val volumes = ArrayList<StorageVolumeInfo>()
        val seen = HashSet<String>()
        fun addVol(idLand: String, label: String, path: String, removable: Boolean, primary: Boolean, mountId: String?) {
            val p = path.trim()
            // Paths are trimmed first. Empty paths and the internal folder are rejected, because
            // catalog adds that entry itself.
            if (p.isEmpty() || p == internalPath) return
            if (!seen.add(p)) return
            val dir = File(p)
            // Seen is updated before the directory check, so a path that fails here is not retried
            // later in the same call.
            if (!dir.isDirectory || !dir.canWrite()) return
            volumes += StorageVolumeInfo(id = idLand, label = label, path = p, removable = removable, primary = primary, mountId = mountId)
        }
        (context.getExternalFilesDirs(null) ?: emptyArray()).forEachIndexed { i, dir ->
            if (dir == null) return@forEachIndexed
            // The recordings subfolder is created beforehand so the writable check in addVol can
            // pass on first use.
            val mount = File(dir, "recordings").apply { runCatching { mkdirs() } }
            val vol = runCatching { sm?.getStorageVolume(dir) }.getOrNull()
            val removableVol = vol?.isRemovable == true
            val primaryVol = vol?.isPrimary == true
            val desc = runCatching { vol?.getDescription(context) }.getOrNull()
            val label = desc?.takeIf { it.isNotBlank() }
                ?: if (removableVol) "Removable storage" else "Shared storage"
            // The mount key is the volume UUID, or "primary" for the primary volume, or null if
            // StorageManager has no answer. This lets picker merge this entry with the matching
            // volume root found below.
            val uuidOrPrimary = runCatching { vol?.uuid ?: if (vol?.isPrimary == true) "primary" else null }.getOrNull()
            addVol("ext$i", label, mount.absolutePath, removableVol, primaryVol, uuidOrPrimary)
        }
        runCatching {
            if (sm != null) {
                sm.storageVolumes.forEachIndexed { i, v ->
                    val dir = if (Build.VERSION.SDK_INT >= 30) v.directory else null
                    if (dir != null) {
                        val rec = File(dir, "Recordings").apply {
                            runCatching { mkdirs() }
                        }
                        // The "Recordings" subfolder is used when it exists or is writable.
                        // Otherwise the volume root is offered.
                        val path = if (rec.exists() || rec.canWrite()) rec.absolutePath else dir.absolutePath
                        val desc = v.getDescription(context).orEmpty()
                        val label = desc.ifBlank { if (v.isRemovable) "Removable storage" else "Shared storage" }
                        // Without a UUID, a non-primary volume is keyed by its directory path,
                        // which matches no app-dir entry's key, so the two stay separate.
                        val mountUuid = v.uuid ?: if (v.isPrimary) "primary" else dir.absolutePath
                        addVol("vol$i", label, path, v.isRemovable, v.isPrimary, mountUuid)
                    }
                }
            }
        }
        // Passing customPath as selectedPath means a saved custom folder appears in the list and
        // is preferred when mounts are merged.
        val candidates = picker(internalPath, volumes, customPath)
        return candidates.map { d ->
            val dir = File(d.path)
            // Checking a drive tries to create its directory. Any exception counts as
            // inaccessible.
            val accessible = runCatching { (dir.exists() || dir.mkdirs()) && dir.isDirectory && dir.canWrite() }.getOrDefault(false)
            val vol = runCatching { sm?.getStorageVolume(dir) }.getOrNull()
            val statFs = runCatching { if (accessible) StatFs(dir.absolutePath) else null }.getOrNull()
            // StatFs runs only on accessible directories. A zero or failed total is reported as
            // null (unknown), while a free value of 0 is kept as a real full disk.
            val total = runCatching { statFs?.totalBytes }.getOrNull()?.takeIf { it > 0L }
            val free = runCatching { statFs?.availableBytes }.getOrNull()?.takeIf { it >= 0L }
            // The internal folder gets a fixed status. Other drives get an identity text built
            // from the volume StorageManager reports for that directory.
            val status = if (d.kind == RecordDriveKind.Internal) {
                "App-private recordings folder; space is measured on this folder's backing filesystem."
            } else {
                val primary = vol?.isPrimary == true
                val removable = vol?.isRemovable == true
                val emulated = vol?.isEmulated == true
                val desc = runCatching { vol?.getDescription(context).orEmpty() }.getOrDefault("")
                StorageReport.identity(primary, removable, emulated, desc)
            }
            d.copy(
                totalBytes = total,
                availableBytes = free,
                writable = accessible,
                storageDescription = status,
                mountId = vol?.uuid ?: if (vol?.isPrimary == true) "primary" else null,
            )
        }
    }

    /** A compact label for a storage choice, for the Settings row. */
    fun labelFor(path: String?, drives: List<RecordDrive>): String {
        if (path.isNullOrBlank()) return "Internal storage"
        // A saved path that matches no drive's path exactly is shown as "Custom folder", even if
        // the directory no longer exists.
        return drives.firstOrNull { it.path == path }?.label ?: "Custom folder"
    }
}
