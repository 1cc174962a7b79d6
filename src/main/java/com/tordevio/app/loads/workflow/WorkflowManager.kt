/*
 * Sends workflow actions recorded for loads to the server and keeps them in a local greenDAO table
 * until the server takes them. Each action is sent with a blocking PUT, and its integrated date
 * marks it as no longer pending. A failed send flags the load as having pending workflows and
 * rebuilds it from the stored pending actions through WorkflowAnalyzer. Batch processing sends a
 * load's pending actions oldest first, stops at the first failure and clears the flag only when
 * all succeed. A shared set of load ids keeps more than one batch from running for the same load
 * at once.
 */
package com.tordevio.app.loads.workflow

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.tordevio.app.Application
import com.tordevio.app.Prefs
import com.tordevio.app.loads.event.PendingWorkflowActionStartedEvent
import com.tordevio.sdk.auth.SessionManager
import com.tordevio.sdk.loads.Load
import com.tordevio.sdk.loads.LoadManager
import com.tordevio.sdk.loads.dao.DaoMaster
import com.tordevio.sdk.loads.dao.DaoSession
import com.tordevio.sdk.loads.dao.WorkflowAction
import com.tordevio.sdk.loads.dao.WorkflowActionDao
import com.tordevio.sdk.messaging.ConversationManager
import com.tordevio.sdk.messaging.forms.Workflow
import com.tordevio.sdk.util.IConfig
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import de.greenrobot.event.EventBus
import java.util.Collections
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import kotlin.jvm.JvmField
import org.jetbrains.anko.doAsync

/**
 * Built with the application so it can inject its collaborators and open the local action database
 * before any other member is used.
 */
class WorkflowManager(var application: Application) {

    private val LOG_TAG = WorkflowManager::class.java.canonicalName

    val mSession: DaoSession
    var mDao: WorkflowActionDao
    /**
     * Holds the ids of loads whose pending batch is running; it is shared across background
     * threads, hence the synchronized wrapper.
     */
    val mProcessing: MutableSet<String> = Collections.synchronizedSet(HashSet())
    @Inject @JvmField var mConversationManager: ConversationManager? = null
    @Inject @JvmField var mConfig: IConfig? = null
    @Inject @JvmField var mRequestQueue: RequestQueue? = null
    @Inject @JvmField var mLoadManager: LoadManager? = null
    @Inject @JvmField var mSessionManager: SessionManager? = null

    /**
     * A new Gson is built on each access; the naming policy maps a field such as loadReference to
     * the JSON key load_reference, both when sending actions and when parsing workflow graphs.
     */
    val gson: Gson
        get() {
            val builder = GsonBuilder()
            builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            return builder.create()
        }

    /**
     * SUCCESS means the server accepted the action, FAILURE means the send did not succeed, and
     * ERROR means it failed and the load could not be rebuilt either.
     */
    enum class Status {
        SUCCESS,
        FAILURE,
        ERROR
    }

    /**
     * Injection must come first, because getDatabaseHelper uses the injected SessionManager before
     * the database is opened.
     */
    init {
        application.objectGraph.inject(this)

        mSession = DaoMaster(getDatabaseHelper().writableDatabase).newSession()
        mDao = mSession.workflowActionDao
    }

    /**
     * Blocks the calling thread for up to 15 seconds, so it must not run on the main thread. The
     * action is saved on every outcome, and on failure the load is rebuilt and handed to
     * LoadManager.
     */
    fun sendSynchronous(workflowAction: WorkflowAction, load: Load): Status {
        var status: Status
        val future = RequestFuture.newFuture<String>()

        val json = gson.toJson(workflowAction)
        // The action is PUT to a URL keyed by its own uuid, so sending the same action again
        // targets the same resource.
        val url = mConfig!!.baseUrl + "/loads/" + workflowAction.loadReference + "/actions/" + workflowAction.uuid
        Log.d(LOG_TAG, "Putting WorkflowAction to: " + url)
        val request = object : StringRequest(Request.Method.PUT, url, future, future) {
            override fun getBody(): ByteArray = json.toByteArray()

            override fun getBodyContentType(): String = "application/json"
        }
        // Volley's policy arguments are initial timeout in milliseconds, retry count and backoff
        // multiplier; the wait below still stops after 15 seconds.
        request.setRetryPolicy(DefaultRetryPolicy(2000, 4, 4.0f))
        mRequestQueue?.add(request)

        try {
            // Wait for the response synchronously
            future.get(15, TimeUnit.SECONDS)

            status = Status.SUCCESS
            workflowAction.setIntegratedAt(Date())
        } catch (e: InterruptedException) {
            Log.d(LOG_TAG, "InterruptedException: ", e)
            status = Status.FAILURE
        } catch (e: ExecutionException) {
            Log.d(LOG_TAG, "ExecutionException: ", e)
            status = Status.FAILURE

            // A 404 ends as FAILURE but gets an integrated date, so it leaves the pending query; a
            // 503 keeps a null date and is retried on the next batch. A timeout or a failure with
            // no response also leaves it pending.
            if (e.cause is VolleyError) {
                val error = e.cause as VolleyError

                if (error.networkResponse != null) {
                    Log.d(LOG_TAG, "VolleyError: " + error + ".class")

                    val code = error.networkResponse.statusCode
                    Log.d(LOG_TAG, "Failed putting WA with status " + code + ": " + error.message)

                    // If it was a 4xx error just set the integrated date so the user can redo the
                    // action, if there was a 5 xx error then nothing can be done, leave it integrated
                    // = null and the status at FAILURE so they can keep trying (there might have just
                    // been a temporary issue).
                    if (code >= 400 && code < 500) {
                        workflowAction.setIntegratedAt(Date())
                    }
                }
            }
        } catch (e: TimeoutException) {
            Log.d(LOG_TAG, "TimeoutException")
            e.printStackTrace()

            status = Status.FAILURE
        }

        // Saving before transformLoad matters, because transformLoad re-reads pending actions from
        // the database and must see this action's new integrated date.
        saveWorkflowAction(workflowAction)

        if (status == Status.FAILURE) {
            load.clearWorkflowActions()
            load.setHasPendingWorkflows(true)

            val transformedLoad = transformLoad(load)
            if (transformedLoad != null) {
                mLoadManager?.updateLoad(transformedLoad)
            } else {
                Log.d(LOG_TAG, "Transformed load is null")
                // Keep the Load as it was before the transformation
                mLoadManager?.updateLoad(load)
                // A null rebuild downgrades FAILURE to ERROR; either way the caller sees a result
                // other than SUCCESS.
                status = Status.ERROR
            }
        }

        return status
    }

    /**
     * Fire-and-forget: the send runs on a background thread and its Status is discarded.
     */
    fun send(workflowAction: WorkflowAction, load: Load) {
        doAsync {
            sendSynchronous(workflowAction, load)
        }
    }

    /**
     * Starts a separate background batch for each load flagged as having pending workflows.
     */
    fun processAllPendingWorkflows() {
        mLoadManager?.getLoads()?.forEach {
            if (it.hasPendingWorkflows()) {
                processPendingWorkflows(it)
            }
        }
    }

    fun processPendingWorkflows(load: Load) {
        Log.d(LOG_TAG, "processPendingWorkflows() for load: " + load.id)

        // Only one batch runs at a time for a load. A second call for that load returns without
        // queuing, so it waits for a later call.
        if (!mProcessing.add(load.id)) {
            Log.d(LOG_TAG, "Already processing workflows...")
            return
        }

        doAsync {
            try {
                var allSuccess = true

                // If the load has no pending actions, the loop does nothing and allSuccess stays
                // true, so the flag is still cleared and a sync runs.
                for (workflowAction in loadPendingWorkflowActions(load.id)) {
                    EventBus.getDefault().post(PendingWorkflowActionStartedEvent(workflowAction))
                    // A 4xx action counts as a failure here and stops the batch, but its
                    // integrated date is already set, so the next batch moves past it.
                    if (sendSynchronous(workflowAction, load) != Status.SUCCESS) {
                        Log.d(LOG_TAG, "Got a workflow failure, aborting...")
                        allSuccess = false
                        break
                    }
                }

                // Only a full run clears the pending flag; a partial run leaves it set, so
                // processAllPendingWorkflows will pick the load up again.
                if (allSuccess) {
                    Log.d(LOG_TAG, "Successfully processed all workflows...")
                    load.setHasPendingWorkflows(false)
                    load.clearWorkflowActions()

                    mLoadManager?.updateLoad(load)
                    mLoadManager?.synchronize()
                }
            } finally {
                // The load is released only at the end of the async block, even when a send throws,
                // so calls made for it during the batch are dropped.
                mProcessing.remove(load.id)
            }
        }
    }

    fun saveWorkflowAction(workflowAction: WorkflowAction) {
        Log.d(LOG_TAG, "saveWorkflowAction()")

        // A null id means the row was never stored; greenDAO's insert writes the new key back onto
        // the entity, so later saves of it update the row.
        if (workflowAction.id == null) {
            mDao.insert(workflowAction)
        } else {
            mDao.update(workflowAction)
        }
    }

    /**
     * Runs in the background and returns before the delete has happened.
     */
    fun deleteWorkflowActions(loadReference: String) {
        Log.d(LOG_TAG, "Delete WorkflowActions for: " + loadReference)
        doAsync {
            mDao.queryBuilder()
                    .where(WorkflowActionDao.Properties.LoadReference.eq(loadReference))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Pending means no integrated date yet; ordering by ascending id sends actions in the order
     * they were first saved.
     */
    fun loadPendingWorkflowActions(loadReference: String): List<WorkflowAction> {
        Log.d(LOG_TAG, "Load pending WorkflowActions for: " + loadReference)
        val qb = mDao.queryBuilder()
        return qb.where(
                qb.and(
                        WorkflowActionDao.Properties.LoadReference.eq(loadReference),
                        WorkflowActionDao.Properties.IntegratedAt.isNull()
                )
        )
                .orderAsc(WorkflowActionDao.Properties.Id)
                .list()
    }

    fun loadWorkflowGraph(loadReference: String): Workflow {
        Log.d(LOG_TAG, "Load workflow graph for: $loadReference)")
        // An empty Workflow is returned for an unknown load or graph.
        val load = mLoadManager?.getLoads()?.find { it.id == loadReference }
        // A load that is not found gives a null workflow code, which is passed on as is.
        val graph = mConversationManager?.loadWorkflowGraph(load?.workflowCode)
        // The stored graph is JSON text, parsed with the same naming policy used for sending
        // actions.
        return graph?.let { gson.fromJson(it, Workflow::class.java) } ?: Workflow()
    }

    protected fun getDatabaseHelper(): DaoMaster.DevOpenHelper {
        // Make sure the SessionManager gets a chance to logout if it needs to.
        mSessionManager?.logoutIfUnauthenticated()
        // Opens the database file named by the given string; it is called once, from init.
        return DaoMaster.DevOpenHelper(application, "com.tordevio.sdk.loads", null)
    }

    /**
     * Rebuilds the load from the server's offline workflow script, the user's identity, the load's
     * pending actions and its workflow graph.
     */
    fun transformLoad(load: Load): Load? {
        val serverJs = mLoadManager?.getJavascript(load.offlineWorkflowJavascriptUrl)
        Log.d(LOG_TAG, "Server js: " + serverJs)

        val identity = Prefs.getIdentity(application)

        val analyzer = WorkflowAnalyzer(serverJs, WorkflowErrorLogger())
        val actions = loadPendingWorkflowActions(load.id)
        Log.d(LOG_TAG, "Workflow code: " + load.workflowCode)
        val workflow = mConversationManager?.loadWorkflowGraph(load.workflowCode)

        // Whatever the analyzer returns is passed back as is; sendSynchronous treats null as the
        // ERROR case.
        return analyzer.transform(identity, load, actions, workflow)
    }
}
