package com.tordevio.app.loads.event

import com.tordevio.sdk.loads.dao.WorkflowAction

/** Posted on EventBus before a pending action is replayed. */
class PendingWorkflowActionStartedEvent(val workflowAction: WorkflowAction)
