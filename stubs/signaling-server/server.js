// Stand-in for the app's PeerJS signalling server (server1.example … server12.example).
//
// It runs the stock PeerJS server (npm package `peer`) and adds only what the app's
// protocol needs beyond it:
//   - RELAY messages ({type:"RELAY", dst, payload:{data, correlationId}}) are forwarded to
//     dst with the server-set src, like OFFER/ANSWER/CANDIDATE (stock `peer` drops unknown
//     types). A RELAY for a peer that is not connected is dropped: the app keeps its own
//     store-and-forward queue, and an EXPIRE reply would fail a call being set up.
//   - GET /server/peerjs/peers answers one peer id per line (text/plain), the format
//     PeerDiscoveryService.tryFetchPeerList reads. Stock `allow_discovery` would answer a
//     JSON array at the same path, which that parser cannot read.
//   - TLS: it listens with HTTPS on 127.0.0.1:443, since the app dials wss:// and https://.
// The WebSocket path is the app's: wss://<host>/server/peerjs?key=peerjs&id=<peerId>&token=<hex>.
// One process answers for all twelve host names, which share one set of peers.
'use strict';

const fs = require('node:fs');
const https = require('node:https');
const path = require('node:path');
const express = require('express');
const { ExpressPeerServer } = require('peer');

const RUN_DIR = process.env.SIGNALING_RUN_DIR || path.join(__dirname, 'run');
const LISTEN_HOST = process.env.SIGNALING_LISTEN_HOST || '127.0.0.1';
const PORT = Number(process.env.SIGNALING_PORT || 443);
const PEER_PATH = '/server'; // stock peer puts the WebSocket at <path>/peerjs
const KEY = 'peerjs'; // PeerJSClientImpl.PEERJS_KEY; the HTTP API lives under <path>/<key>
const PID_FILE = path.join(RUN_DIR, 'server.pid');

const app = express();
const server = https.createServer(
  {
    key: fs.readFileSync(path.join(RUN_DIR, 'key.pem')),
    cert: fs.readFileSync(path.join(RUN_DIR, 'cert.pem')),
  },
  app,
);

// Connected peers by id. It follows the stock server's own client list (its realm, which
// `peer` does not expose): added on connection, removed on disconnect and on a LEAVE
// without dst, the three places where the realm adds or drops a client.
const clients = new Map();

app.get(`${PEER_PATH}/${KEY}/peers`, (_req, res) => {
  const ids = [...clients.keys()];
  res.type('text/plain').send(ids.map((id) => `${id}\n`).join(''));
});

const peerServer = ExpressPeerServer(server, { path: PEER_PATH, key: KEY, allow_discovery: false });
app.use(peerServer);

peerServer.on('connection', (client) => clients.set(client.getId(), client));
peerServer.on('disconnect', (client) => clients.delete(client.getId()));
peerServer.on('message', (client, message) => {
  if (message.type === 'LEAVE' && !message.dst) {
    clients.delete(client.getId());
    return;
  }
  if (message.type !== 'RELAY') return; // every other type is stock peer's business
  const socket = message.dst ? clients.get(message.dst)?.getSocket() : null;
  if (!socket) return;
  const { type, src, dst, payload } = message; // src was set by the server to the sender's id
  socket.send(JSON.stringify({ type, src, dst, payload }));
});
peerServer.on('error', (error) => console.error('peer error:', error.message));

function shutdown() {
  try {
    if (fs.readFileSync(PID_FILE, 'utf8').trim() === String(process.pid)) fs.unlinkSync(PID_FILE);
  } catch (_) {
    // no pid file
  }
  process.exit(0);
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

server.listen(PORT, LISTEN_HOST, () => {
  fs.writeFileSync(PID_FILE, `${process.pid}\n`);
  console.log(`signalling stand-in on https://${LISTEN_HOST}:${PORT}${PEER_PATH}/${KEY} (pid ${process.pid})`);
});
