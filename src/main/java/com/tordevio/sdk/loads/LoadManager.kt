package com.tordevio.sdk.loads

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.android.volley.RequestQueue
import com.tordevio.sdk.util.IConfig
import com.tordevio.sdk.util.fetch
import java.util.concurrent.ConcurrentHashMap

/** The loads held on the device, and their offline workflow scripts. */
class LoadManager(val requestQueue: RequestQueue, val config: IConfig) {
    private val loads = LinkedHashMap<String, Load>()
    private val scripts = ConcurrentHashMap<String, String>()
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    @Synchronized
    fun getLoads(): List<Load> = loads.values.toList()

    @Synchronized
    fun updateLoad(load: Load) {
        loads[load.id] = load
    }

    /**
     * Replaces the held loads by the server's, but keeps a held load that still has pending
     * workflows, then fetches each load's script so that it is at hand offline.
     */
    fun synchronize() {
        val body = requestQueue.fetch(config.baseUrl + "/loads") ?: return
        val serverLoads = gson.fromJson(body, Array<Load>::class.java)
        synchronized(this) {
            val pending = loads.values.filter { it.hasPendingWorkflows() }
            loads.clear()
            (serverLoads.asList() + pending).forEach { loads[it.id] = it }
        }
        serverLoads.forEach { getJavascript(it.offlineWorkflowJavascriptUrl) }
    }

    /** The script at that URL, cached once fetched; null when it can't be had. */
    fun getJavascript(url: String?): String? {
        if (url == null) return null
        return scripts[url] ?: requestQueue.fetch(url)?.also { scripts[url] = it }
    }
}
