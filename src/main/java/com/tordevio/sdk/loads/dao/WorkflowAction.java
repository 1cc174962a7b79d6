/*
 * One queued workflow action for a load, stored as a WORKFLOW_ACTION row. id stays null until an
 * insert assigns the row id; the tests put the load's id in loadReference and the action code in
 * action. The tests treat a row as pending while integratedAt is null and as done once it is set,
 * whether the server took or refused the action.
 */
package com.tordevio.sdk.loads.dao;

import java.util.Date;

/**
 * Entity mapped to table "WORKFLOW_ACTION".
 */
public class WorkflowAction {

    private Long id;
    private String uuid;
    private String loadReference;
    private String action;
    private Date integratedAt;

    public WorkflowAction() {
    }

    public WorkflowAction(Long id, String uuid, String loadReference, String action, Date integratedAt) {
        this.id = id;
        this.uuid = uuid;
        this.loadReference = loadReference;
        this.action = action;
        this.integratedAt = integratedAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLoadReference() {
        return loadReference;
    }

    public void setLoadReference(String loadReference) {
        this.loadReference = loadReference;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Date getIntegratedAt() {
        return integratedAt;
    }

    public void setIntegratedAt(Date integratedAt) {
        this.integratedAt = integratedAt;
    }
}
