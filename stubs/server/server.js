// Stand-in for the loads server, which can't be had here. Node.js, no npm packages.
// Start: node stubs/server/server.js [port]. Its loads live in memory, read at start from loads.json.
const http = require('http'), fs = require('fs'), path = require('path'), vm = require('vm');
const read = name => fs.readFileSync(path.join(__dirname, name), 'utf8');
const script = read('workflow.js');
const graphs = JSON.parse(read('workflows.json'));
const loads = JSON.parse(read('loads.json'));
vm.runInThisContext(script);
const port = Number(process.argv[2] || 8080);

http.createServer((req, res) => {
  const send = (code, body = '', type = 'application/json') => res.writeHead(code, {'Content-Type': type}).end(body);
  const [, collection, ref, actions] = req.url.split('/');
  let body = '';
  req.on('data', chunk => body += chunk);
  req.on('end', () => {
    if (req.method === 'GET' && req.url === '/loads') {
      const url = `http://${req.headers.host}/workflow.js`;
      send(200, JSON.stringify(loads.map(load => ({...load, offline_workflow_javascript_url: url}))));
    } else if (req.method === 'GET' && req.url === '/workflow.js') {
      send(200, script, 'application/javascript');
    } else if (req.method === 'GET' && collection === 'workflows' && graphs.hasOwnProperty(ref)) {
      send(200, JSON.stringify(graphs[ref]));
    } else if (req.method === 'PUT' && collection === 'loads' && actions === 'actions') {
      const i = loads.findIndex(load => load.id === ref);
      if (i < 0) return send(404);
      const action = JSON.parse(body), graph = graphs[loads[i].workflow_code];
      if (!stopFor(loads[i], graph, action.action)) return send(409);
      loads[i] = executeWorkflow({}, loads[i], [action], graph);
      delete loads[i].workflow_actions;
      send(200, JSON.stringify(loads[i]));
    } else {
      send(404);
    }
  });
}).listen(port, () => console.log(`Server stand-in listening on port ${port}`));
