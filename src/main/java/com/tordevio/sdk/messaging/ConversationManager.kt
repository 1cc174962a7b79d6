package com.tordevio.sdk.messaging

import com.android.volley.RequestQueue
import com.tordevio.sdk.util.IConfig
import com.tordevio.sdk.util.fetch
import java.util.concurrent.ConcurrentHashMap

class ConversationManager(val requestQueue: RequestQueue, val config: IConfig) {
    private val graphs = ConcurrentHashMap<String, String>()

    /** The graph's JSON text, cached once fetched; null when it can't be had. */
    fun loadWorkflowGraph(workflowCode: String?): String? {
        if (workflowCode == null) return null
        return graphs[workflowCode]
                ?: requestQueue.fetch(config.baseUrl + "/workflows/" + workflowCode)?.also { graphs[workflowCode] = it }
    }
}
