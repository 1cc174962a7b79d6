/*
 * A load parsed from the server's JSON, with its stops in order. LoadManager keys loads by getId.
 * The hasPendingWorkflows flag decides whether synchronize keeps this local copy: held loads with
 * the flag set are put back after the server's loads, so for the same id the local copy replaces
 * the server's.
 */
package com.tordevio.sdk.loads;

import com.tordevio.sdk.loads.dao.WorkflowAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A load as the server sends it. Gson reads and writes its fields in snake_case, e.g.
 * display_identifier.
 */
public class Load {
    private String id;
    public String displayIdentifier;
    public String status;
    public String workflowCode;
    public String offlineWorkflowJavascriptUrl;
    private boolean hasPendingWorkflows;
    public List<Stop> stops = new ArrayList<>();
    private List<WorkflowAction> workflowActions = new ArrayList<>();

    public static class Stop {
        public int stopNumber;
        public String status;
    }

    public String getId() {
        return id;
    }

    public boolean hasPendingWorkflows() {
        return hasPendingWorkflows;
    }

    public void setHasPendingWorkflows(boolean hasPendingWorkflows) {
        this.hasPendingWorkflows = hasPendingWorkflows;
    }

    public void clearWorkflowActions() {
        workflowActions.clear();
    }
}
