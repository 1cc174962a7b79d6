/*
 * Drives WorkflowManager end to end under Robolectric, against a Node server script that the tests
 * needing it start on a free port. setUp points the address setting at that port, stores an empty
 * identity, and takes the singleton manager from the graph. Blocking calls run through offMain and
 * asynchronous ones are awaited with idleUntil, because Volley answers on the main looper that
 * this thread must idle. sendOffline fills the local queue: it synchronizes online, then stops the
 * server so that every send fails.
 */
package com.tordevio.app.loads.workflow

import com.eclipsesource.v8.V8
import com.google.gson.JsonParser
import com.tordevio.app.Application
import com.tordevio.app.Prefs
import com.tordevio.app.idleUntil
import com.tordevio.app.loads.event.PendingWorkflowActionStartedEvent
import com.tordevio.app.offMain
import com.tordevio.sdk.loads.dao.WorkflowAction
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WorkflowManagerTest {
    private lateinit var app: Application
    private lateinit var manager: WorkflowManager
    private var server: Process? = null
    /**
     * Binds port 0 to get a free port and closes the socket at once so the server can take it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as Application
        // The empty JSON identity parses to a non-null Authentication; one test removes it to
        // reach the no-identity error.
        Prefs.get(app).edit().putString(Prefs.IDENTITY, "{}").putString(Prefs.BASE_URL, "http://localhost:$port").commit()
        manager = app.objectGraph.get(WorkflowManager::class.java)
    }

    @After
    fun stopServer() {
        server?.destroy()
        // Also called mid-test by sendOffline; with no server it does nothing, and destroying and
        // waiting on an ended process returns at once.
        server?.waitFor()
    }

    private fun startServer() {
        server = ProcessBuilder("node", "stubs/server/server.js", "$port").start()
        // Blocks until the server writes its first line, so requests are not sent before it has
        // started.
        server!!.inputStream.bufferedReader().readLine()
    }

    private fun action(load: String, code: String) = WorkflowAction(null, UUID.randomUUID().toString(), load, code, null)

    private fun load(id: String) = manager.mLoadManager!!.getLoads().first { it.id == id }

    /**
     * Pairs the action with its status so that callers can check what the send wrote into the
     * action.
     */
    private fun send(load: String, code: String) = action(load, code).let { it to offMain { manager.sendSynchronous(it, load(load)) } }

    private fun stops(id: String) = load(id).stops.map { it.status }

    /** Synchronizes and, with graph, loads L1's graph; then stops the server and queues the actions offline. */
    private fun sendOffline(vararg codes: String, graph: Boolean = true) {
        startServer()
        // The graph is fetched while online so it is cached for the offline rebuild; with graph
        // false nothing is cached and a later send gives ERROR.
        offMain { manager.mLoadManager!!.synchronize(); if (graph) manager.loadWorkflowGraph("L1") }
        stopServer()
        codes.forEach { assertEquals(WorkflowManager.Status.FAILURE, send("L1", it).second) }
    }

    @Test
    fun startInjectsTheManagerAndOpensItsDatabase() {
        assertSame(manager, app.objectGraph.get(WorkflowManager::class.java))
        assertNotNull(manager.mConversationManager)
        assertNotNull(manager.mRequestQueue)
        assertTrue(manager.mSession.database.isOpen)
    }

    @Test
    fun queueSavesOnceAndListsPendingOldestFirst() {
        val first = action("L1", "ARRIVE")
        manager.saveWorkflowAction(first)
        first.action = "DEPART"
        manager.saveWorkflowAction(first)
        val integrated = action("L1", "ARRIVE").apply { integratedAt = Date() }
        listOf(integrated, action("L2", "ARRIVE"), action("L1", "ARRIVE")).forEach { manager.saveWorkflowAction(it) }

        // Five saves, with one object saved twice, give four rows.
        assertEquals(4, manager.mDao.count())
        // Only L1's rows without integratedAt, oldest first: the first object, now DEPART, then
        // the last ARRIVE.
        assertEquals(listOf("DEPART", "ARRIVE"), manager.loadPendingWorkflowActions("L1").map { it.action })
        assertEquals(first.id, manager.loadPendingWorkflowActions("L1")[0].id)
    }

    @Test
    fun deleteEmptiesOnlyThatLoadsQueue() {
        listOf(action("L1", "ARRIVE"), action("L2", "ARRIVE")).forEach { manager.saveWorkflowAction(it) }
        manager.deleteWorkflowActions("L1")
        // Polled, because the deletion may finish after the call returns.
        idleUntil { manager.loadPendingWorkflowActions("L1").isEmpty() }
        assertEquals(1, manager.loadPendingWorkflowActions("L2").size)
    }

    @Test
    fun sendIntegratesWhatTheServerTakesOrRefuses() {
        startServer()
        offMain { manager.mLoadManager!!.synchronize() }
        val (taken, status) = send("L1", "ARRIVE")
        assertEquals(WorkflowManager.Status.SUCCESS, status)
        offMain { manager.mLoadManager!!.synchronize() }
        assertEquals(listOf("ARRIVED", null), stops("L1"))
        // The stop is ARRIVED now, and the server refuses a second ARRIVE with 409.
        val (refused, refusal) = send("L1", "ARRIVE")
        assertEquals(WorkflowManager.Status.FAILURE, refusal)
        assertNotNull(taken.integratedAt)
        // A 409 refusal counts as answered too: both actions are integrated and none stays queued.
        assertNotNull(refused.integratedAt)
        assertTrue(manager.loadPendingWorkflowActions("L1").isEmpty())
    }

    @Test
    fun loadWorkflowGraphGivesTheLoadsGraph() {
        startServer()
        val graph = offMain { manager.mLoadManager!!.synchronize(); manager.loadWorkflowGraph("L1") }
        assertEquals(setOf("ARRIVE", "DEPART"), graph.actions.keys)
        assertEquals("DEPARTED", graph.actions["DEPART"]!!.nextStopStatus)
        assertTrue(graph.actions["DEPART"]!!.advanceStop)
        assertEquals(listOf("DEPART"), graph.stopStatus["ARRIVED"]!!.actions)
        // An unknown code gives an empty graph, not null.
        assertTrue(offMain { manager.loadWorkflowGraph("unknown") }.actions.isEmpty())
    }

    @Test
    fun failedSendRebuildsTheLoadOffline() {
        sendOffline("ARRIVE", "DEPART")
        assertEquals(listOf("ARRIVE", "DEPART"), manager.loadPendingWorkflowActions("L1").map { it.action })
        // With the server down, the load is rebuilt locally from the queued actions, which gives
        // these statuses. It is also flagged as pending, so synchronize keeps it.
        assertEquals(listOf("DEPARTED", "NEXT"), stops("L1"))
        assertTrue(load("L1").hasPendingWorkflows())
    }

    @Test
    fun rebuildWithoutGraphOrIdentityGivesErrorLogsItAndReleasesV8() {
        val runtimes = V8.getActiveRuntimes()
        sendOffline(graph = false)
        assertEquals(WorkflowManager.Status.ERROR, send("L1", "ARRIVE").second)
        sendOffline()
        Prefs.get(app).edit().remove(Prefs.IDENTITY).commit()
        assertEquals(WorkflowManager.Status.ERROR, send("L1", "ARRIVE").second)
        val logged = ShadowLog.getLogsForTag(WorkflowErrorLogger::class.java.name).map { it.throwable.message }
        // The first ERROR comes from the missing graph; the second, with the identity removed,
        // adds the other logged error.
        assertEquals(listOf("Workflow graph is null."), logged.take(1))
        assertEquals(2, logged.size)
        assertEquals(listOf("NEXT", null), stops("L1"))
        // As many V8 runtimes are active as before, so each failed rebuild released its runtime.
        assertEquals(runtimes, V8.getActiveRuntimes())
    }

    @Test
    fun replaySendsTheQueueInOrderThenClearsTheFlagAndSynchronizes() {
        sendOffline("ARRIVE", "DEPART")
        startServer()
        val started = mutableListOf<String>()
        val subscriber = object {
            // EventBus finds onEvent by name; the list is locked because events may be posted from
            // a background thread.
            fun onEvent(event: PendingWorkflowActionStartedEvent) = synchronized(started) { started.add(event.workflowAction.action) }
        }
        EventBus.getDefault().register(subscriber)
        manager.processPendingWorkflows(load("L1"))
        idleUntil { manager.mProcessing.isEmpty() }
        EventBus.getDefault().unregister(subscriber)

        assertEquals(listOf("ARRIVE", "DEPART"), started)
        assertTrue(manager.loadPendingWorkflowActions("L1").isEmpty())
        assertFalse(load("L1").hasPendingWorkflows())
        // After the replay and synchronize, the server's statuses equal those the offline rebuild
        // had shown.
        assertEquals(listOf("DEPARTED", "NEXT"), stops("L1"))
    }

    @Test
    fun replayOfAllLoadsStopsAtTheFirstFailureAndLeavesTheRestPending() {
        // L1 queues ARRIVE, ARRIVE, DEPART. On replay the first ARRIVE is taken and the second
        // refused, so L1 stops with DEPART pending, while L2's ARRIVE still goes through.
        sendOffline("ARRIVE", "ARRIVE", "DEPART")
        assertEquals(WorkflowManager.Status.FAILURE, send("L2", "ARRIVE").second)
        startServer()
        manager.processAllPendingWorkflows()
        idleUntil { manager.mProcessing.isEmpty() }
        assertEquals(listOf("DEPART"), manager.loadPendingWorkflowActions("L1").map { it.action })
        assertTrue(load("L1").hasPendingWorkflows())
        assertTrue(manager.loadPendingWorkflowActions("L2").isEmpty())
    }

    @Test
    fun toJsonElementConvertsEveryValueAndCreateGsonWritesMilliseconds() {
        val runtime = V8.createV8Runtime()
        val element = WorkflowAnalyzer.toJsonElement(runtime.executeObjectScript("({a: {b: [1, 2.5, true, null, 'x']}, c: {}})"))
        runtime.release()
        // Numbers and booleans become JSON strings, a JS null stays null, and an empty object
        // stays an object.
        assertEquals(JsonParser.parseString("""{"a": {"b": ["1", "2.5", "true", null, "x"]}, "c": {}}"""), element)
        assertNull(WorkflowAnalyzer.toJsonElement(null))
        // The date format keeps milliseconds, so 123 ms shows as .123.
        assertTrue(WorkflowAnalyzer.createGson().toJson(Date(1_700_000_000_123)).contains(".123"))
    }
}
