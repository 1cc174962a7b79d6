// The workflow script: the server stand-in runs it and serves it at /workflow.js, and the app runs it offline in V8.

// The current stop (the first whose status lists actions) when its status lists the action, else null.
function stopFor(load, graph, code) {
  for (var i = 0; i < load.stops.length; i++) {
    var status = graph.stop_status[load.stops[i].status];
    if (status && status.actions.length) return status.actions.indexOf(code) >= 0 ? load.stops[i] : null;
  }
  return null;
}

// Applies each action in order; one that the current stop doesn't list was applied before and is skipped.
function executeWorkflow(auth, load, actions, graph) {
  actions.forEach(function (workflowAction) {
    var stop = stopFor(load, graph, workflowAction.action);
    if (!stop) return;
    var action = graph.actions[workflowAction.action];
    var next = load.stops[load.stops.indexOf(stop) + 1];
    stop.status = action.next_stop_status;
    if (action.next_load_status !== null) load.status = action.next_load_status;
    if (action.advance_stop && next) next.status = 'NEXT';
  });
  load.workflow_actions = actions;
  return load;
}
