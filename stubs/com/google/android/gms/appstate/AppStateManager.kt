// Stand-in for Google Play services' AppStateManager (cloud save, not served on Maven Central): each player's state
// slots in memory. A slot keeps this device's data and the server's; a newer server version (putServerData) than the
// one this device last had makes the next load report a conflict, until it is resolved.
package com.google.android.gms.appstate

import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status

object AppStateManager {
    @JvmField
    val API = Api("AppStateManager.API")

    @JvmField
    val SCOPE_APP_STATE = Scope("https://www.googleapis.com/auth/appstate")

    interface StateResult : Result {
        val conflictResult: StateConflictResult?
        val loadedResult: StateLoadedResult?
    }

    interface StateConflictResult : Result {
        val stateKey: Int
        val resolvedVersion: String
        val localData: ByteArray?
        val serverData: ByteArray?
    }

    interface StateLoadedResult : Result {
        val stateKey: Int
        val localData: ByteArray?
    }

    private class Slot(var local: ByteArray? = null, var localVersion: Int = 0, var server: ByteArray? = null, var serverVersion: Int = 0)

    private val slots = HashMap<String, Slot>()

    /**
     * State lives in memory only, keyed by account and key, so it is lost with the process, unlike
     * the server-backed API.
     */
    private fun slot(client: GoogleApiClient, key: Int) = slots.getOrPut("${client.account!!.id}/$key") { Slot() }

    private class Answer(key: Int, version: Int, local: ByteArray?, server: ByteArray?, conflict: Boolean) :
        StateResult, StateConflictResult, StateLoadedResult {
        override val status = Status(0)
        override val stateKey = key
        override val resolvedVersion = version.toString()
        override val localData = local
        override val serverData = server
        override val conflictResult = if (conflict) this else null
        override val loadedResult = if (conflict) null else this
    }

    private fun loaded(key: Int, slot: Slot): PendingResult<StateResult> {
        slot.local = slot.server
        slot.localVersion = slot.serverVersion
        return PendingResult(Answer(key, slot.serverVersion, slot.server, slot.server, false))
    }

    /** Saves the data; the server takes it unless it holds a newer version */
    @JvmStatic
    fun update(client: GoogleApiClient, key: Int, data: ByteArray) {
        val slot = slot(client, key)
        slot.local = data
        if (slot.localVersion == slot.serverVersion) {
            slot.server = data
            slot.localVersion = ++slot.serverVersion
        }
    }

    @JvmStatic
    fun load(client: GoogleApiClient, key: Int): PendingResult<StateResult> {
        val slot = slot(client, key)
        if (slot.local != null && slot.serverVersion > slot.localVersion && !slot.local.contentEquals(slot.server))
            return PendingResult(Answer(key, slot.serverVersion, slot.local, slot.server, true))
        return loaded(key, slot)
    }

    @JvmStatic
    fun resolve(client: GoogleApiClient, key: Int, resolvedVersion: String, data: ByteArray?): PendingResult<StateResult> {
        val slot = slot(client, key)
        if (resolvedVersion.toInt() != slot.serverVersion) return load(client, key)
        slot.server = data
        return loaded(key, slot)
    }

    /** A newer version of the slot, saved on the server from another device */
    @JvmStatic
    fun putServerData(client: GoogleApiClient, key: Int, data: ByteArray) {
        val slot = slot(client, key)
        slot.server = data
        slot.serverVersion++
    }
}
