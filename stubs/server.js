// Stand-in for the game's stream server and the streaming API, for tests and tries on this
// machine: Socket.IO over https on port 443 with the self-signed certificate made by start.sh.
//   GET  /control/received        every event a client sent: {event, args}, binary as {base64}
//   GET  /control/connections     each client's handshake: {query, transport}
//   POST /control/emit            {event, args} to every connected client, binary as {base64}
//   POST /control/handshake-delay {ms} holds the next client's connection back that long
//   POST /streaming/set_device, /streaming/set_display  records the form fields and returns them
//   GET  /control/posts           each form posted to the streaming API: {path, fields}
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const cert = path.join(__dirname, '.cert');
const received = [];
const connections = [];
const posts = [];
let handshakeDelay = 0;

const encode = (arg) => (Buffer.isBuffer(arg) ? { base64: arg.toString('base64') } : arg);
const decode = (arg) => (arg && arg.base64 !== undefined ? Buffer.from(arg.base64, 'base64') : arg);

function reply(res, value) {
  res.writeHead(200, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(value));
}

const server = https.createServer({
  key: fs.readFileSync(path.join(cert, 'key.pem')),
  cert: fs.readFileSync(path.join(cert, 'cert.pem')),
}, (req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const route = `${req.method} ${new URL(req.url, 'https://localhost').pathname}`;
    console.log(route, body);
    if (route === 'GET /control/received') return reply(res, received);
    if (route === 'GET /control/connections') return reply(res, connections);
    if (route === 'GET /control/posts') return reply(res, posts);
    if (route === 'POST /control/emit') {
      const { event, args = [] } = JSON.parse(body);
      io.emit(event, ...args.map(decode));
      return reply(res, { clients: io.engine.clientsCount });
    }
    if (route === 'POST /control/handshake-delay') {
      handshakeDelay = JSON.parse(body).ms;
      return reply(res, { ms: handshakeDelay });
    }
    if (route.startsWith('POST /streaming/')) {
      const fields = Object.fromEntries(new URLSearchParams(body));
      posts.push({ path: route.slice(5), fields });
      return reply(res, fields);
    }
    res.writeHead(404);
    res.end();
  });
});

const io = new Server(server, { maxHttpBufferSize: 1e8 });
io.use((socket, next) => {
  const ms = handshakeDelay;
  handshakeDelay = 0;
  setTimeout(next, ms);
});
io.on('connection', (socket) => {
  const connection = { query: socket.handshake.query, transport: socket.conn.transport.name };
  connections.push(connection);
  console.log('connection', JSON.stringify(connection));
  socket.onAny((event, ...args) => {
    received.push({ event, args: args.map(encode) });
    console.log('event', event, JSON.stringify(args.map(encode)));
  });
});

server.listen(443, () => console.log('stand-in stream server on https://localhost:443'));
