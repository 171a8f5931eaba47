// Stand-in for the signage server, which can't be had here: a plain, small replacement for local
// runs and tests, not the real service. One port serves the REST API under /api-proxy/, the files
// under /uploads/, Socket.IO under /socket.io/ and the operator's console under /operator/.
// Content comes from data.json; devices, orders and what was seen are kept in memory.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');
const QRCode = require('qrcode');

const PORT = Number(process.env.PORT || 8090);
const UPLOADS = path.join(__dirname, 'uploads');
const SCREENSHOTS = process.env.SCREENSHOT_DIR || path.join(__dirname, 'screenshots');
const { companies } = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));

const devices = new Map(); // id -> { id, name, installationId, pairingCode, companyId, joined, lastPing, screenshot }
const orders = new Map(); // id -> { id, status, total, companyId, deviceId, items, paymentMethod }
const requests = []; // 'METHOD /path' of every API call, in order
const TYPES = { '.png': 'image/png', '.mp4': 'video/mp4', '.mp3': 'audio/mpeg', '.html': 'text/html; charset=utf-8' };

const company = (id) => companies.find((c) => c.id === id);
const absolute = (base, url) => (url && !url.startsWith('http') ? base + url : url);
const round2 = (n) => Math.round(n * 100) / 100;
const newId = () => crypto.randomUUID();

function playlistVersion(c) {
  const { products, ...content } = c;
  return crypto.createHash('sha1').update(JSON.stringify(content)).digest('hex').slice(0, 12);
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve) => {
    let text = '';
    req.on('data', (chunk) => (text += chunk));
    req.on('end', () => {
      try { resolve(text ? JSON.parse(text) : {}); } catch (e) { resolve(null); }
    });
  });
}

const api = [
  ['POST', /^devices\/register$/, async (req, res) => {
    const body = await readJson(req);
    if (!body || !body.installationId) return send(res, 400, { error: 'installationId required' });
    const device = { id: newId(), name: body.name || '', installationId: body.installationId,
      pairingCode: String(crypto.randomInt(0, 1000000)).padStart(6, '0'), companyId: null };
    devices.set(device.id, device);
    console.log(`registered device ${device.id} (${device.name}), pairing code ${device.pairingCode}`);
    send(res, 200, { deviceId: device.id, pairingCode: device.pairingCode });
  }],
  ['GET', /^devices\/([^/]+)\/status$/, (req, res, [id]) => {
    const d = devices.get(id);
    if (!d) return send(res, 404, { error: 'unknown device' });
    send(res, 200, { deviceId: d.id, isPaired: !!d.companyId, pairingCode: d.pairingCode, name: d.name });
  }],
  ['GET', /^sync\/([^/]+)$/, (req, res, [id], base) => {
    const d = devices.get(id);
    if (!d) return send(res, 404, { error: 'unknown device' });
    if (!d.companyId) return send(res, 403, { error: 'device not paired' });
    const c = company(d.companyId);
    send(res, 200, {
      deviceId: d.id, deviceName: d.name, companyId: c.id, companyName: c.name, orientation: c.orientation,
      playlistVersion: playlistVersion(c), isDrive: c.isDrive,
      items: c.items.map((item) => ({ ...item, mediaUrl: absolute(base, item.mediaUrl) })),
      queueConfig: c.queueConfig,
      wayfindingConfig: c.wayfindingConfig && { ...c.wayfindingConfig, kioskUrl: absolute(base, c.wayfindingConfig.kioskUrl) },
    });
  }],
  ['GET', /^drive\/products\/([^/]+)$/, (req, res, [companyId], base) => {
    const c = company(companyId);
    if (!c) return send(res, 404, { error: 'unknown company' });
    send(res, 200, c.products.map((p) => ({ ...p, imageUrl: absolute(base, p.imageUrl) })));
  }],
  ['POST', /^drive\/order$/, async (req, res) => {
    const body = await readJson(req);
    const c = body && company(body.companyId);
    if (!c || !Array.isArray(body.items) || body.items.length === 0) return send(res, 400, { error: 'company and items required' });
    let total = 0;
    for (const item of body.items) {
      const product = c.products.find((p) => p.id === item.productId);
      if (!product || !Number.isInteger(item.quantity) || item.quantity < 1) {
        return send(res, 400, { error: `invalid item ${item.productId}` });
      }
      total += product.price * item.quantity;
    }
    const order = { id: newId(), status: 'PENDENTE', total: round2(total), companyId: c.id, deviceId: body.deviceId,
      items: body.items, paymentMethod: body.paymentMethod };
    orders.set(order.id, order);
    console.log(`order ${order.id}: ${order.paymentMethod}, R$ ${order.total.toFixed(2)}`);
    send(res, 200, { id: order.id, status: order.status, total: order.total });
  }],
  ['GET', /^drive\/order\/([^/]+)$/, (req, res, [id]) => {
    const o = orders.get(id);
    if (!o) return send(res, 404, { error: 'unknown order' });
    send(res, 200, { id: o.id, status: o.status, total: o.total });
  }],
  ['GET', /^drive\/order\/([^/]+)\/payment$/, async (req, res, [id]) => {
    const o = orders.get(id);
    if (!o) return send(res, 404, { error: 'unknown order' });
    const brCode = `PIX|pedido=${o.id}|valor=${o.total.toFixed(2)}`;
    send(res, 200, { qrCode: await QRCode.toDataURL(brCode), brCode, paymentMethod: o.paymentMethod, amount: o.total });
  }],
];

const operator = [
  // Pairs the device showing `code` to the company `companyId`.
  ['POST', /^pair$/, async (req, res) => {
    const body = (await readJson(req)) || {};
    const d = [...devices.values()].find((x) => x.pairingCode === body.code);
    if (!d) return send(res, 404, { error: 'unknown pairing code' });
    if (!company(body.companyId)) return send(res, 404, { error: 'unknown company' });
    d.companyId = body.companyId;
    console.log(`paired device ${d.id} to ${d.companyId}`);
    send(res, 200, { deviceId: d.id, companyId: d.companyId });
  }],
  // Emits `event` with `payload` to the room of `deviceId` or of `companyId`.
  ['POST', /^emit$/, async (req, res) => {
    const body = (await readJson(req)) || {};
    const room = body.deviceId ? `device:${body.deviceId}` : body.companyId ? `company:${body.companyId}` : null;
    if (!room || !body.event) return send(res, 400, { error: 'event and deviceId or companyId required' });
    const sockets = (await io.in(room).fetchSockets()).length;
    if (body.payload === undefined) io.to(room).emit(body.event);
    else io.to(room).emit(body.event, body.payload);
    console.log(`emitted ${body.event} to ${room} (${sockets} socket(s))`);
    send(res, 200, { room, sockets });
  }],
  // Sets an order's status to PAGO or CANCELADO and tells its company.
  ['POST', /^orders\/([^/]+)\/status$/, async (req, res, [id]) => {
    const body = (await readJson(req)) || {};
    const o = orders.get(id);
    if (!o) return send(res, 404, { error: 'unknown order' });
    if (!['PAGO', 'CANCELADO'].includes(body.status)) return send(res, 400, { error: 'status must be PAGO or CANCELADO' });
    o.status = body.status;
    io.to(`company:${o.companyId}`).emit('drive:order_updated', { id: o.id, status: o.status });
    console.log(`order ${o.id} is ${o.status}`);
    send(res, 200, { id: o.id, status: o.status, total: o.total });
  }],
  // What the server holds and has seen.
  ['GET', /^state$/, (req, res) => {
    send(res, 200, { devices: [...devices.values()], orders: [...orders.values()], requests });
  }],
];

async function route(table, req, res, rest, base) {
  for (const [method, pattern, handle] of table) {
    const m = req.method === method && rest.match(pattern);
    if (m) return handle(req, res, m.slice(1).map(decodeURIComponent), base);
  }
  send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const base = `http://${req.headers.host}`;
  if (url.pathname.startsWith('/api-proxy/')) {
    requests.push(`${req.method} ${url.pathname}`);
    return route(api, req, res, url.pathname.slice('/api-proxy/'.length), base);
  }
  if (url.pathname.startsWith('/operator/')) return route(operator, req, res, url.pathname.slice('/operator/'.length), base);
  if (url.pathname.startsWith('/uploads/')) {
    const file = path.join(UPLOADS, path.basename(decodeURIComponent(url.pathname)));
    if (!fs.existsSync(file)) return send(res, 404, { error: 'no such file' });
    res.writeHead(200, { 'Content-Type': TYPES[path.extname(file)] || 'application/octet-stream' });
    return fs.createReadStream(file).pipe(res);
  }
  send(res, 404, { error: 'not found' });
});

const io = new Server(server, { path: '/socket.io/', maxHttpBufferSize: 20e6 });
io.on('connection', (socket) => {
  socket.on('device:join', (id) => {
    socket.join(`device:${id}`);
    const d = devices.get(id);
    if (d) d.joined = true;
  });
  socket.on('company:join', (id) => socket.join(`company:${id}`));
  socket.on('device:ping', (data) => {
    const d = data && devices.get(data.deviceId);
    if (d) d.lastPing = new Date().toISOString();
  });
  socket.on('device:screenshot:data', (data) => {
    if (!data || !data.deviceId || !data.image) return;
    fs.mkdirSync(SCREENSHOTS, { recursive: true });
    const file = path.join(SCREENSHOTS, `${data.deviceId}-${Date.now()}.jpg`);
    fs.writeFileSync(file, Buffer.from(data.image, 'base64'));
    const d = devices.get(data.deviceId);
    if (d) d.screenshot = file;
    console.log(`screenshot of ${data.deviceId} saved to ${file}`);
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`stand-in signage server listening on http://127.0.0.1:${server.address().port}`);
});
