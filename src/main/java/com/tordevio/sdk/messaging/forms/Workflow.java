package com.tordevio.sdk.messaging.forms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A workflow graph, as Gson reads it with snake_case names: its actions by code, and for each stop
 * status the codes of the actions that it allows.
 */
public class Workflow {
    public Map<String, Action> actions = new HashMap<>();
    public Map<String, StopStatus> stopStatus = new HashMap<>();

    public static class Action {
        public String label;
        public String type;
        public String code;
        public String nextStopStatus;
        public String nextLoadStatus;
        public boolean advanceStop;
    }

    public static class StopStatus {
        public String label;
        public List<String> actions;
    }
}
