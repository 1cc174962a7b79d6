package com.tordevio.app

import com.tordevio.app.loads.workflow.WorkflowAnalyzer
import com.tordevio.app.loads.workflow.WorkflowManager
import com.tordevio.sdk.loads.dao.WorkflowAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/**
 * Starts the app as a phone would and plays the part of its screens, against the server at the
 * address setting (http://localhost:8080 by default):
 * mvn test -Dtest=AppStart [-Dsend=LOAD:ACTION,...]
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as Application
        val manager = app.objectGraph.get(WorkflowManager::class.java)
        val loads = manager.mLoadManager!!
        val gson = WorkflowAnalyzer.createGson()
        // As sign-in would
        Prefs.get(app).edit().putString(Prefs.IDENTITY, "{}").commit()
        offMain { loads.synchronize() }
        for (item in System.getProperty("send", "").split(",").filter { it.isNotEmpty() }) {
            val (ref, code) = item.split(":")
            val action = WorkflowAction(null, UUID.randomUUID().toString(), ref, code, null)
            val status = offMain { manager.sendSynchronous(action, loads.getLoads().first { it.id == ref }) }
            println("$item: $status " + gson.toJson(loads.getLoads().first { it.id == ref }))
        }
        offMain { loads.synchronize() }
        println("Loads: " + gson.toJson(loads.getLoads()))
    }
}
