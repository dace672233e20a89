// Stand-in for Google Play games services' snapshots (not served on Maven Central): a saved game's contents.
package com.google.android.gms.games.snapshot

class SnapshotContents internal constructor(private var bytes: ByteArray) {
    /**
     * Always true here; the real write can fail and return false.
     */
    fun readFully(): ByteArray = bytes.copyOf()

    fun writeBytes(content: ByteArray): Boolean {
        bytes = content.copyOf()
        return true
    }
}

class Snapshot internal constructor(val uniqueName: String, val snapshotContents: SnapshotContents)

class SnapshotMetadata internal constructor()

class SnapshotMetadataChange private constructor() {
    companion object {
        @JvmField
        val EMPTY_CHANGE = SnapshotMetadataChange()
    }
}
