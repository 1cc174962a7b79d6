/*
 * Runs a JavaScript workflow script in an embedded V8 runtime to compute an updated Load. The
 * constructor creates the runtime, evaluates the server script so its global functions exist, and
 * keeps a handle to the runtime's JSON object. transform serializes auth, load and actions with a
 * snake-case Gson, turns them and the graph string into JS objects through JSON.parse, and calls
 * the script's executeWorkflow with all four. The returned JS object is walked into a Gson tree by
 * toJsonElement and read back as a Load with the same Gson. transform releases the JSON handle and
 * the runtime on each of its return paths, so construction must come first and the instance is
 * spent afterwards.
 */
package com.tordevio.app.loads.workflow;

import android.util.Log;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.dao.WorkflowAction;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

public class WorkflowAnalyzer {
    private static final String LOG_TAG = WorkflowAnalyzer.class.getName();

    /**
     * Owned by this instance: created in the constructor and released only inside transform.
     */
    private V8 runtime;
    private String serverScript;
    private ErrorLogger errorLogger;

    /**
     * Global JSON object of the runtime, used for parse calls; it is released before the runtime
     * because it is a handle on it.
     */
    V8Object json;

    String graph = "{\n" +
            "   \"actions\": {\n" +
            "       \"ARRIVE\": {\n" +
            "           \"label\": \"Arrive\",\n" +
            "           \"type\": \"transaction-editor\",\n" +
            "           \"code\": \"ARRIVE\",\n" +
            "           \"properties\": {\n" +
            "               \"form-code\": \"ARRIVAL\",\n" +
            "               \"workflow-action\": true,\n" +
            "               \"data\": {\n" +
            "                   \"LOAD-NUMBER\": \"{{load.display_identifier}}\",\n" +
            "                   \"STOP-NUMBER\": \"{{stop.stop_number}}\"\n" +
            "               }\n" +
            "           },\n" +
            "           \"next_stop_status\": \"ARRIVED\",\n" +
            "           \"next_load_status\": null,\n" +
            "           \"advance_stop\": false\n" +
            "       },\n" +
            "       \"DEPART\": {\n" +
            "           \"label\": \"Depart\",\n" +
            "           \"type\": \"transaction-editor\",\n" +
            "           \"code\": \"DEPART\",\n" +
            "           \"properties\": {\n" +
            "               \"form-code\": \"DEPARTURE\",\n" +
            "               \"workflow-action\": true,\n" +
            "               \"data\": {\n" +
            "                   \"LOAD-NUMBER\": \"{{load.display_identifier}}\",\n" +
            "                   \"STOP-NUMBER\": \"{{stop.stop_number}}\"\n" +
            "               }\n" +
            "           },\n" +
            "           \"next_stop_status\": \"DEPARTED\",\n" +
            "           \"next_load_status\": null,\n" +
            "           \"advance_stop\": true\n" +
            "       }\n" +
            "   },\n" +
            "   \"stop_status\": {\n" +
            "       \"NEXT\": {\n" +
            "           \"label\": \"Next\",\n" +
            "           \"actions\": [\"ARRIVE\"]\n" +
            "       },\n" +
            "       \"ARRIVED\": {\n" +
            "           \"label\": \"Arrived\",\n" +
            "           \"actions\": [\"DEPART\"]\n" +
            "       },\n" +
            "       \"DEPARTED\": {\n" +
            "           \"label\": \"Departed\",\n" +
            "           \"actions\": []\n" +
            "       }\n" +
            "   }\n" +
            "}";

    /**
     * Receives exceptions raised while transforming, including the null-graph case and any failure
     * while running the workflow script.
     */
    public interface ErrorLogger {
        void log(Exception exception);
    }

    public WorkflowAnalyzer(String serverScript, ErrorLogger errorLogger) {
        this.serverScript = serverScript;
        this.errorLogger = errorLogger;

        runtime = V8.createV8Runtime();

        if (this.serverScript != null) {
            try {
                // Evaluating the script defines its globals, among them executeWorkflow. A failure
                // here is only written to the log and not passed to errorLogger, and serverScript
                // stays non-null, so transform still attempts the call.
                runtime.executeVoidScript(this.serverScript);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error executing server script: " + ex.getMessage());
            }
        }
        json = runtime.getObject("JSON");
    }

    /**
     * Returns null when the graph is null, when no script was given, or when the script fails.
     * The runtime is released at the end, so an instance can serve only one transform.
     */
    public Load transform(Authentication auth, Load load, List<WorkflowAction> workflowActions, String graphString) {
        Load resultLoad = null;
        long startTime = System.currentTimeMillis();

        // One Gson writes the inputs and reads the output, so field names and date formats match
        // in both directions.
        Gson gson = createGson();
        String authString = gson.toJson(auth);
        String loadString = gson.toJson(load);
        String actionsString = gson.toJson(workflowActions);

        Log.d(LOG_TAG, "Action string: " + actionsString);
        Log.d(LOG_TAG, "Graph string: " + graphString);

        // Each early return releases the JSON handle and the runtime just like the normal end, so
        // the instance cannot be reused after either path.
        if (graphString == null) {
            errorLogger.log(new Exception("Workflow graph is null."));
            json.release();
            runtime.release();
            return null;
        } else if (actionsString == null) {
            errorLogger.log(new Exception("Pending actions string is null."));
            json.release();
            runtime.release();
            return null;
        }

        // Without a script nothing runs, resultLoad stays null, and the runtime is still released
        // below.
        if (serverScript != null) {
            V8Array authStringArray = null;
            V8Array loadStringArray = null;
            V8Array actionsStringArray = null;
            V8Array graphStringArray = null;
            V8Object jsonAuth = null;
            V8Object jsonLoad = null;
            V8Object jsonActions = null;
            V8Object jsonGraph = null;
            V8Array traversalArguments = null;
            V8Object traversalResult = null;
            try {
                // Each string is wrapped in a one-element array because that array is the argument
                // list for JSON.parse.
                authStringArray = new V8Array(runtime).push(authString);
                loadStringArray = new V8Array(runtime).push(loadString);
                actionsStringArray = new V8Array(runtime).push(actionsString);
                graphStringArray = new V8Array(runtime).push(graphString);

                jsonAuth = json.executeObjectFunction("parse", authStringArray);
                jsonLoad = json.executeObjectFunction("parse", loadStringArray);
                jsonActions = json.executeObjectFunction("parse", actionsStringArray);
                jsonGraph = json.executeObjectFunction("parse", graphStringArray);

                // Argument order is auth, load, actions, graph, which is the parameter order
                // executeWorkflow receives.
                traversalArguments = new V8Array(runtime).push(jsonAuth);
                traversalArguments.push(jsonLoad);
                traversalArguments.push(jsonActions);
                traversalArguments.push(jsonGraph);

                // If the script returns something other than an object, the cast throws, the catch
                // below logs it, and the result stays null.
                traversalResult = (V8Object) runtime.executeFunction("executeWorkflow", traversalArguments);

                JsonElement jsonResult = toJsonElement(traversalResult);
                // Serializing and parsing with the Gson that wrote the inputs maps the
                // script's snake_case keys back onto the Load fields.
                String updatedLoadString = gson.toJson(jsonResult);
                Log.d(LOG_TAG, "Workflow output: " + updatedLoadString);
                // Load fields missing from the script's output keep their default values.
                resultLoad = gson.fromJson(updatedLoadString, Load.class);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error processing workflow script: " + ex.getMessage(), ex);
                if (errorLogger != null) {
                    errorLogger.log(ex);
                }
            } finally {
                // Every handle created in the try is released here, so a step that throws leaks
                // nothing; the null checks skip handles whose step was never reached.
                if (traversalResult != null) traversalResult.release();
                if (traversalArguments != null) traversalArguments.release();
                if (loadStringArray != null) loadStringArray.release();
                if (jsonLoad != null) jsonLoad.release();
                if (authStringArray != null) authStringArray.release();
                if (jsonAuth != null) jsonAuth.release();
                if (actionsStringArray != null) actionsStringArray.release();
                if (jsonActions != null) jsonActions.release();
                if (graphStringArray != null) graphStringArray.release();
                if (jsonGraph != null) jsonGraph.release();
            }
        } else {
            Log.d(LOG_TAG, "Javascript is null, skipping execution");
        }
        // Handles made on the runtime are released before the runtime itself.
        json.release();
        runtime.release();
        long duration = System.currentTimeMillis() - startTime;
        // Duration is logged in seconds, so 1500 ms appears as 1.5.
        Log.d(LOG_TAG, "Time to transform: " + (duration / 1000.0f));
        return resultLoad;
    }

    /**
     * Recursively copies a V8 value into a Gson tree and releases each V8 object and array it
     * visits, so callers must not use them afterwards. V8Array is tested first because it is also
     * a V8Object. Other non-null values become string primitives through toString, so a number 3
     * becomes "3". A null value returns null, which JsonObject.add stores as JsonNull. An
     * undefined object gives an empty JsonObject.
     */
    public static JsonElement toJsonElement(Object object) {
        JsonElement element = null;
        if (object instanceof V8Array) {
            return handleArray((V8Array) object);
        } else if (object instanceof V8Object) {
            JsonObject jsonObject = new JsonObject();
            V8Object v8Object = (V8Object) object;
            if (!v8Object.isUndefined()) {
                for (String key : v8Object.getKeys()) {
                    jsonObject.add(key, toJsonElement(v8Object.get(key)));
                }
            }
            v8Object.release();
            element = jsonObject;
        } else if (object != null) {
            element = new JsonPrimitive(object.toString());
        }
        return element;
    }

    /**
     * Copies each element in index order through toJsonElement, then releases the array; an empty
     * array gives an empty JsonArray.
     */
    private static JsonArray handleArray(V8Array array) {
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < array.length(); ++i) {
            jsonArray.add(toJsonElement(array.get(i)));
        }
        array.release();
        return jsonArray;
    }

    /**
     * Snake-case naming maps a field like displayIdentifier to display_identifier. SSS writes
     * milliseconds in three digits, so 123 ms is written as 123, followed by the zone offset.
     */
    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }
}
