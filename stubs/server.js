// Stand-in for the chat service: REST API, Socket.IO, /uploads/ and the web pages on one port (127.0.0.1).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const dgram = require('dgram');
const { Server } = require('socket.io');
const QRCode = require('qrcode');

const argPort = process.argv.slice(2).find((a, i, all) => /^\d+$/.test(a) && (i === 0 || all[i - 1] === '--port'));
const PORT = Number(argPort || process.env.PORT || 8787);
const HOST = '127.0.0.1';
const ACCESS_TTL = Number(process.env.ACCESS_TTL || 300); // seconds an access token lives
const LINK_TTL = Number(process.env.LINK_TTL || 300); // seconds a link session waits for approval
const SECRET = process.env.TOKEN_SECRET || crypto.randomBytes(32).toString('hex');
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, process.env.STUB_DATA || 'data.json'), 'utf8'));

// ---------- state ----------
const now = () => new Date().toISOString();
const ago = (min) => new Date(Date.now() - (min || 0) * 60000).toISOString();
let nextId = 1;
const users = new Map(seed.users.map((u) => [u.id, { status: 'available', statusMessage: '', avatarUrl: null, ...u }]));
const contacts = new Map(); // userId -> [{id, group, nickname, pinned, muted, mutedUntil, archived}]
for (const u of users.keys()) contacts.set(u, []);
for (const [uid, groups] of Object.entries(seed.contacts || {}))
  for (const [group, ids] of Object.entries(groups)) for (const id of ids) contacts.get(+uid).push({ id, group });
const blocks = new Map([...users.keys()].map((u) => [u, new Set()]));
const cleared = new Map(); // `${uid}:${peer}` -> last message id hidden by clearing the thread
const rooms = new Map((seed.rooms || []).map((r) => [r.id, { isPrivate: false, ...r, members: [...r.members], lastRead: {}, e2ee: { v: 0, wraps: new Map() } }]));
const dms = [];
const roomMsgs = [];
for (const m of seed.messages || []) {
  const msg = { id: nextId++, fromId: m.fromId, toId: m.roomId ? 0 : m.toId, body: m.body, type: m.type || 'text', createdAt: ago(m.ageMinutes) };
  if (m.roomId) roomMsgs.push({ ...msg, roomId: m.roomId });
  else dms.push({ ...msg, read: !!m.read });
}
const stories = (seed.stories || []).map((s) => ({ ...s, id: nextId++, createdAt: ago(s.ageMinutes), viewers: new Set() }));
const mail = (seed.mail || []).map(({ ageMinutes, ...m }) => ({ ...m, id: nextId++, createdAt: ago(ageMinutes), read: false }));
const flags = { ...seed.flags };
const files = new Map(Object.entries(seed.files || {}).map(([p, f]) => ['/uploads/' + p, { mime: f.mime, data: Buffer.from(f.base64, 'base64') }]));
const devices = new Map(); // id -> {id, userId, deviceType, platform, displayName, clientName, linkedAt, lastSeenAt, revokedAt}
for (const u of users.values()) {
  const id = nextId++;
  devices.set(id, { id, userId: u.id, deviceType: 'phone', platform: 'Android', clientName: 'YOYO Mobile', displayName: `${u.displayName}'s phone`, linkedAt: ago(60 * 24 * 30), lastSeenAt: now() });
}
const refreshTokens = new Map(); // token -> {uid, did}
const links = new Map(); // sessionId -> link session
const keys = new Map(); // userId -> Map(e2eeDeviceId -> {publicKey, did, at})
const groupCalls = new Map(); // callId -> {id, roomId, hostId, callType, participants, invited}
const calls = new Map(); // userId -> 1:1 call they are in
const userSockets = new Map(); // userId -> Set(socket)

const userJson = (u) => ({ id: u.id, yahooId: u.yahooId, displayName: u.displayName, status: u.status, statusMessage: u.statusMessage, avatarUrl: u.avatarUrl });
const online = (uid) => (userSockets.get(uid) || new Set()).size > 0;
const shownStatus = (u) => (online(u.id) && u.status !== 'invisible' ? u.status || 'available' : 'offline');
const findUser = (key) => users.get(Number(key)) || [...users.values()].find((u) => u.yahooId.toLowerCase() === String(key || '').trim().toLowerCase());
const contactIds = (uid) => new Set((contacts.get(uid) || []).map((c) => c.id));
const roomOf = (id) => rooms.get(Number(id));
const isMember = (room, uid) => !!room && room.members.includes(uid);
const related = (uid) => {
  const out = new Set([uid, ...contactIds(uid)]);
  for (const [other, list] of contacts) if (list.some((c) => c.id === uid)) out.add(other);
  for (const r of rooms.values()) if (isMember(r, uid)) r.members.forEach((m) => out.add(m));
  return out;
};

// ---------- tokens ----------
const b64u = (v) => Buffer.from(typeof v === 'string' ? v : JSON.stringify(v)).toString('base64url');
const sign = (data) => crypto.createHmac('sha256', SECRET).update(data).digest('base64url');
function accessToken(uid, did) {
  const iat = Math.floor(Date.now() / 1000);
  const head = b64u({ alg: 'HS256', typ: 'JWT' }) + '.' + b64u({ sub: uid, did, typ: 'access', iat, exp: iat + ACCESS_TTL });
  return head + '.' + sign(head);
}
function verify(token) {
  try { return check(token); } catch (e) { return { error: 'Invalid token' }; }
}
function check(token) {
  const [h, p, s] = String(token || '').split('.');
  if (!s || sign(h + '.' + p) !== s) return { error: 'Invalid token' };
  const c = JSON.parse(Buffer.from(p, 'base64url').toString());
  if (c.typ !== 'access') return { error: 'Invalid token' };
  if (c.exp * 1000 <= Date.now()) return { error: 'Token expired' };
  const dev = devices.get(c.did);
  if (!dev || dev.revokedAt || dev.userId !== c.sub || !users.has(c.sub)) return { error: 'Device revoked' };
  dev.lastSeenAt = now();
  return { uid: c.sub, did: c.did, exp: c.exp };
}
function session(uid, did, refreshToken) {
  if (!refreshToken) refreshTokens.set((refreshToken = 'rt_' + crypto.randomBytes(24).toString('hex')), { uid, did });
  return { user: userJson(users.get(uid)), accessToken: accessToken(uid, did), refreshToken, deviceId: did };
}

// ---------- sockets: delivery helpers ----------
const socketsOf = (uid) => [...(userSockets.get(uid) || [])];
// `except` is a socket or a linked-device id whose sockets are skipped.
const toUser = (uid, ev, data, except) => socketsOf(uid).forEach((s) => s !== except && s.data.did !== except && s.emit(ev, data));
const toUsers = (ids, ev, data, except) => new Set(ids).forEach((uid) => toUser(uid, ev, data, except));

function buddy(uid, c) {
  const u = users.get(c.id);
  const last = thread(uid, c.id).at(-1);
  return {
    ...userJson(u), displayName: c.nickname || u.displayName, status: shownStatus(u), statusMessage: shownStatus(u) === 'offline' ? '' : u.statusMessage,
    pinned: !!c.pinned, muted: !!c.muted, mutedUntil: c.mutedUntil || null, archived: !!c.archived, blocked: blocks.get(uid).has(c.id),
    lastMessage: last ? { id: last.id, type: last.type, body: last.body, fromId: last.fromId, createdAt: last.createdAt } : null,
    lastMessageAt: last ? last.createdAt : null, unreadCount: unread(uid, c.id),
  };
}
function contactGroups(uid) {
  const out = {};
  for (const c of contacts.get(uid)) (out[c.group] = out[c.group] || []).push(buddy(uid, c));
  return out;
}
const pushContacts = (uid) => toUser(uid, 'contacts', { contacts: contactGroups(uid) });
function pushPresence(uid) {
  const u = users.get(uid);
  const st = shownStatus(u);
  const watchers = [...contacts].filter(([, list]) => list.some((c) => c.id === uid)).map(([w]) => w);
  toUsers(watchers, 'presence_update', { userId: uid, status: st, statusMessage: st === 'offline' ? '' : u.statusMessage });
}

// ---------- direct messages ----------
const thread = (uid, peer) => dms.filter((m) => ((m.fromId === uid && m.toId === peer) || (m.fromId === peer && m.toId === uid))
  && m.id > (cleared.get(`${uid}:${peer}`) || 0) && !(m.hiddenFor === uid));
const unread = (uid, peer) => thread(uid, peer).filter((m) => m.toId === uid && !m.read).length;
const msgJson = (m) => {
  const { read, hiddenFor, ...rest } = m;
  return { ...rest, fromName: users.get(m.fromId)?.displayName };
};
function storeDm(fromId, toId, body, type, clientMessageId) {
  const m = { id: nextId++, fromId, toId, body: String(body ?? ''), type: type || 'text', createdAt: now(), read: false };
  if (clientMessageId) m.clientMessageId = String(clientMessageId);
  if (blocks.get(toId).has(fromId)) m.hiddenFor = toId;
  // Read at once when the peer has this chat open.
  if (socketsOf(toId).some((s) => s.data.activeChatId === fromId)) m.read = true;
  dms.push(m);
  toUser(fromId, 'message_sent', msgJson(m));
  if (!m.hiddenFor) toUser(toId, 'message_received', msgJson(m));
  return m;
}

// ---------- E2EE: opaque envelopes, device keys, room key wraps ----------
// The wrap lists of an encrypted body: a YOYOE1 v3 envelope's "w", a media meta's "w", or an album's items' "w".
function wrapLists(body) {
  try {
    if (body.startsWith('YOYOE1:')) {
      const env = JSON.parse(Buffer.from(body.slice(7), 'base64url').toString());
      if (env.t === 'r' || env.v === 2 || !Array.isArray(env.w)) return null;
      return { root: env, env: true, lists: [env.w], items: null };
    }
    const meta = JSON.parse(body);
    if (Array.isArray(meta.items)) return { root: meta, lists: meta.items.map((i) => (i && i.enc && Array.isArray(i.w) ? i.w : null)), items: true };
    if (meta.enc && Array.isArray(meta.w)) return { root: meta, lists: [meta.w], items: null };
  } catch (e) { /* not an encrypted body */ }
  return null;
}
const encodeBody = (p) => (p.env ? 'YOYOE1:' + b64u(p.root) : JSON.stringify(p.root));
const keyMap = (uid) => keys.get(uid) || new Map();
const keysAt = (uid) => Math.max(0, ...[...keyMap(uid).values()].map((k) => k.at));
// A member lacks a room key wrap when it has device keys and no wrap at the current version, or one older than a key.
const lacksWrap = (room, uid) => keyMap(uid).size > 0 && (!room.e2ee.wraps.has(uid) || room.e2ee.wraps.get(uid).at < keysAt(uid));
function askForWraps(room, uid, except) {
  if (room.e2ee.v > 0 && lacksWrap(room, uid)) toUsers(room.members, 'room_e2ee_needs_wraps', { roomId: room.id, userId: uid, keyVersion: room.e2ee.v }, except);
}

// ---------- rooms ----------
const visibleRooms = (uid) => [...rooms.values()].filter((r) => !r.isPrivate || isMember(r, uid));
const roomUnread = (r, uid) => (isMember(r, uid) ? roomMsgs.filter((m) => m.roomId === r.id && m.id > (r.lastRead[uid] || 0) && m.fromId !== uid).length : 0);
// Each member's own badges come with its rooms list, so it is sent again when they change.
const roomsList = (uid) => ({ rooms: visibleRooms(uid).map((r) => roomJson(r, uid)) });
const pushRooms = (uid) => toUser(uid, 'rooms_list', roomsList(uid));
const roomJson = (r, uid) => ({
  id: r.id, name: r.name, description: r.description || '', category: r.category || 'General', memberCount: r.members.length, isPrivate: !!r.isPrivate,
  isMember: isMember(r, uid), isOwner: r.ownerId === uid, myRole: r.ownerId === uid ? 'owner' : isMember(r, uid) ? 'member' : null,
  iconUrl: r.iconUrl || null, unreadCount: roomUnread(r, uid), myJoinStatus: isMember(r, uid) ? 'joined' : 'none',
});
const membersJson = (r) => ({ roomId: r.id, members: r.members.map((id) => ({ ...userJson(users.get(id)), status: shownStatus(users.get(id)), role: r.ownerId === id ? 'owner' : 'member' })) });
const activeRoomCall = (roomId) => [...groupCalls.values()].find((c) => c.roomId === roomId);
const roomCallJson = (roomId) => {
  const c = activeRoomCall(roomId);
  return c ? { roomId, active: true, callId: c.id, callType: c.callType, hostId: c.hostId } : { roomId, active: false };
};

// ---------- 1:1 calls ----------
function logCall(c, outcome, byUserId) {
  const durationSec = c.acceptedAt ? Math.round((Date.now() - c.acceptedAt) / 1000) : 0;
  storeDm(c.callerId, c.calleeId, JSON.stringify({ callType: c.callType, outcome, durationSec, byUserId }), 'call_log');
}
function finishCall(c, outcome, byUserId) {
  calls.delete(c.callerId);
  calls.delete(c.calleeId);
  logCall(c, outcome, byUserId);
}
const peerSockets = (c, uid) => (uid === c.calleeId && c.calleeSock ? [c.calleeSock] : uid === c.callerId ? [c.callerSock] : socketsOf(uid));

// ---------- group calls (the group-call page reports start, join and leave) ----------
function endGroupCall(c) {
  groupCalls.delete(c.id);
  toUsers(c.invited, 'group_call_ended', { callId: c.id, roomId: c.roomId || null });
  if (c.roomId) toUsers(roomOf(c.roomId).members, 'room_group_call', roomCallJson(c.roomId));
}
const groupCallJson = (c) => ({ callId: c.id, roomId: c.roomId || null, roomName: c.roomId ? roomOf(c.roomId).name : null, callType: c.callType, hostId: c.hostId,
  hostName: users.get(c.hostId).displayName, participants: [...c.participants].map((id) => userJson(users.get(id))) });

// ---------- HTTP ----------
class HttpError extends Error { constructor(code, msg) { super(msg); this.code = code; } }
const fail = (code, msg) => { throw new HttpError(code, msg); };
const routes = [];
const route = (method, pattern, auth, fn) => routes.push({ method, re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '/?$'), auth, fn });
const need = (cond, code, msg) => cond || fail(code, msg);
const ownDevices = (uid) => [...devices.values()].filter((d) => d.userId === uid && !d.revokedAt);

// Link a desktop by QR: the approve call stands in for the phone that scans the code.
route('POST', '/api/devices/link-sessions', false, async (x) => {
  const ua = x.req.headers['user-agent'] || '';
  const id = crypto.randomBytes(8).toString('hex');
  const s = { id, browserToken: crypto.randomBytes(18).toString('base64url'), status: 'pending', createdAt: Date.now(), expiresAt: Date.now() + LINK_TTL * 1000,
    clientName: ua.split(' ')[0] || 'Desktop', platform: (/\(([^;)]+)/.exec(ua) || [])[1] || 'Desktop' };
  links.set(id, s);
  const qrPayload = `${x.origin}/api/stub/link/${id}/approve`;
  return { sessionId: id, browserToken: s.browserToken, qrPayload, qrDataUrl: await QRCode.toDataURL(qrPayload), clientName: s.clientName, expiresAt: new Date(s.expiresAt).toISOString() };
});
function linkFor(id, token) {
  const s = links.get(id);
  need(s, 404, 'Link session not found');
  need(s.browserToken === token, 403, 'Wrong browser token');
  if (['pending', 'approved'].includes(s.status) && Date.now() > s.expiresAt) s.status = 'expired';
  return s;
}
const linkStatus = (s) => ({ status: s.status, expiresAt: new Date(s.expiresAt).toISOString(), ...(s.status === 'expired' ? { message: 'The code expired. Start again.' } : {}) });
route('GET', '/api/devices/link-sessions/:id/status', false, (x) => linkStatus(linkFor(x.p.id, x.q.get('browserToken'))));
route('GET', '/api/devices/link-sessions/:id', false, (x) => linkStatus(linkFor(x.p.id, x.q.get('token'))));
route('POST', '/api/devices/link-sessions/:id/exchange', false, (x) => {
  const s = linkFor(x.p.id, x.body.browserToken);
  need(s.status === 'approved', 409, s.status === 'expired' ? 'The code expired. Start again.' : `Link session is ${s.status}`);
  s.status = 'exchanged';
  const id = nextId++;
  devices.set(id, { id, userId: s.userId, deviceType: 'desktop', platform: s.platform, clientName: s.clientName, displayName: `${s.platform} desktop`, linkedAt: now(), lastSeenAt: now() });
  return session(s.userId, id);
});
route('POST', '/api/stub/link/:id/approve', false, (x) => {
  const pending = [...links.values()].filter((s) => s.status === 'pending' && Date.now() <= s.expiresAt);
  const s = x.p.id === 'latest' ? pending.at(-1) : links.get(x.p.id);
  need(s, 404, 'Link session not found');
  const u = findUser(x.q.get('user') || x.body.user);
  need(u, 404, 'No such user');
  if (Date.now() > s.expiresAt) s.status = 'expired';
  need(s.status === 'pending', 409, `Link session is ${s.status}`);
  Object.assign(s, { status: 'approved', userId: u.id });
  return { sessionId: s.id, status: s.status, user: userJson(u) };
});
route('POST', '/api/refresh', false, (x) => {
  const r = refreshTokens.get(x.body.refreshToken);
  const dev = r && devices.get(r.did);
  need(dev && !dev.revokedAt, 401, 'Invalid refresh token');
  return session(r.uid, r.did, x.body.refreshToken);
});

route('GET', '/api/profile', true, (x) => ({ user: userJson(x.user) }));
route('GET', '/api/feature-flags', true, () => ({ flags }));
route('POST', '/api/stub/flags', false, (x) => {
  for (const [k, v] of Object.entries(x.body)) flags[k] = !!v;
  io.emit('feature_flags_updated', { flags });
  return { flags };
});
route('GET', '/api/contacts', true, (x) => ({ contacts: contactGroups(x.uid) }));
route('GET', '/api/users/search', true, (x) => {
  const q = (x.q.get('q') || '').trim().toLowerCase();
  return { users: q ? [...users.values()].filter((u) => u.id !== x.uid && (u.yahooId.toLowerCase().includes(q) || u.displayName.toLowerCase().includes(q)))
    .map((u) => ({ ...userJson(u), status: shownStatus(u), isContact: contactIds(x.uid).has(u.id) })) : [] };
});
const contactOf = (x) => (contacts.get(x.uid).find((c) => c.id === Number(x.p.id)) || fail(404, 'Not a contact'));
route('PATCH', '/api/contacts/:id/prefs', true, (x) => {
  const c = contactOf(x);
  for (const k of ['pinned', 'muted', 'mutedUntil', 'archived']) if (k in x.body) c[k] = x.body[k];
  pushContacts(x.uid);
  return { contact: buddy(x.uid, c) };
});
route('POST', '/api/contacts/:id/block', true, (x) => {
  need(users.has(Number(x.p.id)) && Number(x.p.id) !== x.uid, 404, 'No such user');
  blocks.get(x.uid).add(Number(x.p.id));
  pushContacts(x.uid);
  return { ok: true, blocked: true };
});
route('DELETE', '/api/contacts/:id/block', true, (x) => {
  blocks.get(x.uid).delete(Number(x.p.id));
  pushContacts(x.uid);
  return { ok: true, blocked: false };
});
route('DELETE', '/api/contacts/:id', true, (x) => {
  contactOf(x);
  contacts.set(x.uid, contacts.get(x.uid).filter((c) => c.id !== Number(x.p.id)));
  pushContacts(x.uid);
  return { ok: true };
});
route('DELETE', '/api/messages/thread/:peer', true, (x) => {
  const t = thread(x.uid, Number(x.p.peer));
  t.forEach((m) => m.toId === x.uid && (m.read = true));
  cleared.set(`${x.uid}:${Number(x.p.peer)}`, Math.max(0, ...t.map((m) => m.id)));
  return { ok: true, cleared: t.length };
});
route('GET', '/api/unread-summary', true, (x) => {
  const out = {};
  for (const m of dms) if (m.toId === x.uid && !m.read && thread(x.uid, m.fromId).includes(m)) out[m.fromId] = (out[m.fromId] || 0) + 1;
  return { unreadByContact: out, total: Object.values(out).reduce((a, b) => a + b, 0) };
});
route('GET', '/api/rooms', true, (x) => roomsList(x.uid));

// Stories live a day; "contacts" stories show to the author's contacts.
const storyVisible = (s, uid) => s.userId === uid || ['public', 'everyone'].includes(s.privacy) || (s.privacy === 'contacts' && contactIds(s.userId).has(uid));
const storyJson = (s, uid) => ({ id: s.id, kind: s.kind || 'text', body: s.body || '', mediaUrl: s.mediaUrl || null, mediaMime: s.mediaMime || null, bgColor: s.bgColor || null,
  createdAt: s.createdAt, privacy: s.privacy, viewed: s.viewers.has(uid), viewerCount: s.userId === uid ? s.viewers.size : 0, reactionCount: 0, user: userJson(users.get(s.userId)) });
route('GET', '/api/stories', true, (x) => {
  const live = stories.filter((s) => Date.parse(s.createdAt) > Date.now() - 864e5 && storyVisible(s, x.uid));
  const feeds = [...new Set(live.map((s) => s.userId))].map((uid) => {
    const own = live.filter((s) => s.userId === uid).map((s) => storyJson(s, x.uid));
    return { user: userJson(users.get(uid)), hasUnviewed: own.some((s) => !s.viewed && uid !== x.uid), latestAt: own.at(-1).createdAt, stories: own };
  });
  feeds.sort((a, b) => (b.user.id === x.uid) - (a.user.id === x.uid) || b.hasUnviewed - a.hasUnviewed || b.latestAt.localeCompare(a.latestAt));
  return { feeds };
});
route('POST', '/api/stories', true, (x) => {
  const b = x.body;
  need(['text', 'image', 'video'].includes(b.kind || 'text'), 400, 'Unknown story kind');
  need((b.kind || 'text') === 'text' ? String(b.body || '').trim() : b.mediaUrl, 400, 'A story needs text or media');
  const s = { id: nextId++, userId: x.uid, kind: b.kind || 'text', body: String(b.body || ''), mediaUrl: b.mediaUrl || null, mediaMime: b.mediaMime || null,
    bgColor: b.bgColor || null, privacy: b.privacy || 'contacts', createdAt: now(), viewers: new Set() };
  stories.push(s);
  return { story: storyJson(s, x.uid) };
});
route('POST', '/api/stories/:id/view', true, (x) => {
  const s = stories.find((st) => st.id === Number(x.p.id) && storyVisible(st, x.uid));
  need(s, 404, 'Story not found');
  if (s.userId !== x.uid) s.viewers.add(x.uid);
  return { ok: true, story: storyJson(s, x.uid) };
});

route('GET', '/api/ice-servers', true, (x) => ({ iceServers: [{ urls: [`stun:${x.host}:${PORT}`] }] }));
route('GET', '/api/devices', true, (x) => ({ devices: ownDevices(x.uid), currentDeviceId: x.did }));
route('DELETE', '/api/devices/:id', true, (x) => {
  const d = devices.get(Number(x.p.id));
  need(d && d.userId === x.uid && !d.revokedAt, 404, 'Device not found');
  d.revokedAt = now();
  for (const [t, r] of refreshTokens) if (r.did === d.id) refreshTokens.delete(t);
  const mine = keyMap(x.uid);
  for (const [k, v] of mine) if (v.did === d.id) mine.delete(k);
  toUsers(related(x.uid), 'e2ee_keys_updated', { userId: x.uid });
  socketsOf(x.uid).filter((s) => s.data.did === d.id).forEach((s) => { s.emit('device_revoked', { reason: 'device_revoked', deviceId: d.id }); s.disconnect(true); });
  return { devices: ownDevices(x.uid) };
});
route('GET', '/api/stickers', true, () => ({ packs: seed.stickers || [] }));

// YOYO Mail: POST sends one to another user, who gets yoyo_mail:new.
const inbox = (uid) => mail.filter((m) => m.toId === uid).sort((a, b) => b.createdAt.localeCompare(a.createdAt));
const mailJson = (m) => ({ ...m, from: users.get(m.fromId).yahooId, fromName: users.get(m.fromId).displayName, to: users.get(m.toId).yahooId });
const mailUnread = (uid) => inbox(uid).filter((m) => !m.read).length;
route('GET', '/api/mail/messages', true, (x) => ({ messages: inbox(x.uid).slice(0, Number(x.q.get('limit')) || 50).map(mailJson), unreadCount: mailUnread(x.uid) }));
route('POST', '/api/mail/messages', true, (x) => {
  const to = findUser(x.body.to);
  need(to, 404, 'No such recipient');
  const m = { id: nextId++, toId: to.id, fromId: x.uid, subject: String(x.body.subject || '(no subject)'), body: String(x.body.body || ''), createdAt: now(), read: false };
  mail.push(m);
  toUser(to.id, 'yoyo_mail:new', { unreadCount: mailUnread(to.id), message: mailJson(m) });
  return { message: mailJson(m) };
});
route('POST', '/api/mail/messages/:id/read', true, (x) => {
  const m = mail.find((it) => it.id === Number(x.p.id) && it.toId === x.uid);
  need(m, 404, 'Mail not found');
  m.read = true;
  return { ok: true, unreadCount: mailUnread(x.uid) };
});

route('PUT', '/api/e2ee/key', true, (x) => {
  const { publicKey, deviceId } = x.body;
  need(publicKey && deviceId, 400, 'publicKey and deviceId are required');
  if (!keys.has(x.uid)) keys.set(x.uid, new Map());
  const mine = keys.get(x.uid);
  const old = mine.get(deviceId);
  if (old && old.publicKey === publicKey) old.did = x.did;
  else {
    mine.set(deviceId, { publicKey, did: x.did, at: Date.now() });
    toUsers(related(x.uid), 'e2ee_keys_updated', { userId: x.uid });
    for (const r of rooms.values()) if (isMember(r, x.uid)) askForWraps(r, x.uid, x.did);
  }
  return { ok: true, devices: mine.size };
});
route('GET', '/api/e2ee/key/:uid', true, (x) => {
  const uid = Number(x.p.uid);
  need(users.has(uid), 404, 'No such user');
  const list = [...keyMap(uid)].sort((a, b) => a[1].at - b[1].at).map(([deviceId, k]) => ({ deviceId, publicKey: k.publicKey }));
  return { userId: uid, e2eeEnabled: !!flags.e2ee_outbound, publicKey: list.length ? list.at(-1).publicKey : null, devices: list };
});
// Own encrypted DMs that a key of this linked device opens and that lack a wrap for another own device.
route('GET', '/api/e2ee/history-share', true, (x) => {
  const own = [...keyMap(x.uid)];
  const here = own.filter(([, k]) => k.did === x.did).map(([d]) => d);
  const out = [];
  for (const m of [...dms].reverse()) {
    if (out.length >= (Number(x.q.get('limit')) || 100)) break;
    if (m.fromId !== x.uid && m.toId !== x.uid) continue;
    const p = wrapLists(m.body);
    const fits = (w) => w && w.some((it) => here.includes(it.d)) && own.some(([d]) => !w.some((it) => it.d === d));
    if (p && p.lists.some(fits)) out.push({ id: m.id, body: m.body, fromId: m.fromId, toId: m.toId, type: m.type });
  }
  return { messages: out };
});
route('POST', '/api/e2ee/dm-wraps', true, (x) => {
  let updated = 0;
  let added;
  const add = (list, wraps) => (wraps || []).forEach((w) => w && w.d && !list.some((it) => it.d === w.d) && list.push(w) && added++);
  for (const u of x.body.updates || []) {
    const m = dms.find((it) => it.id === Number(u.messageId) && (it.fromId === x.uid || it.toId === x.uid));
    const p = m && wrapLists(m.body);
    if (!p) continue;
    added = 0;
    if (u.wraps && !p.items) add(p.lists[0], u.wraps);
    for (const iw of u.itemWraps || []) if (p.items && p.lists[iw.index]) add(p.lists[iw.index], iw.wraps);
    if (!added) continue;
    m.body = encodeBody(p);
    updated++;
    toUsers([m.fromId, m.toId], 'message_updated', { message: msgJson(m) });
  }
  return { ok: true, updated };
});
route('GET', '/api/rooms/:id/e2ee', true, (x) => {
  const r = roomOf(x.p.id);
  need(isMember(r, x.uid), 403, 'Not a member of this room');
  const mine = r.e2ee.wraps.get(x.uid);
  return { roomId: r.id, keyVersion: r.e2ee.v, wrappedKey: mine ? mine.key : null, hasAnyKey: r.e2ee.v > 0 && r.e2ee.wraps.size > 0,
    missingMemberIds: r.members.filter((m) => lacksWrap(r, m)) };
});
// A higher keyVersion replaces every wrap (a rekey); the same version adds or renews members' wraps.
route('PUT', '/api/rooms/:id/e2ee/wraps', true, (x) => {
  const r = roomOf(x.p.id);
  need(isMember(r, x.uid), 403, 'Not a member of this room');
  const v = Number(x.body.keyVersion) || 1;
  const e = r.e2ee;
  need(v >= e.v, 409, `Stale key version ${v}; the room is at ${e.v}`);
  need(v > e.v || e.wraps.has(x.uid) || e.wraps.size === 0, 409, 'This member holds no key of the current version');
  const prev = e.v;
  if (v > e.v) Object.assign(e, { v, wraps: new Map() });
  const saved = [];
  for (const w of x.body.wraps || []) {
    const uid = Number(w.userId);
    if (!isMember(r, uid) || typeof w.wrappedKey !== 'string' || !w.wrappedKey) continue;
    // A current wrap stays, so two members cannot hand out different keys of one version; only the putter
    // renews its own, and never cuts a per-device wrap back to one device's.
    const old = e.wraps.get(uid);
    if (old && v === prev && !lacksWrap(r, uid) && (uid !== x.uid || (old.key.startsWith('[') && !w.wrappedKey.startsWith('[')))) continue;
    e.wraps.set(uid, { key: w.wrappedKey, at: Date.now() });
    saved.push(uid);
  }
  if (v > prev && prev > 0) toUsers(r.members, 'room_e2ee_rekey', { roomId: r.id, keyVersion: v }, x.did);
  else toUsers(v > prev ? r.members : saved, 'room_e2ee_wraps_updated', { roomId: r.id, keyVersion: v }, x.did);
  return { saved: saved.length, keyVersion: v };
});

// Group calls, reported by the group-call page.
route('POST', '/api/group-calls', true, (x) => {
  const roomId = Number(x.body.roomId) || null;
  const r = roomId && roomOf(roomId);
  need(!roomId || isMember(r, x.uid), 403, 'Not a member of this room');
  let c = roomId && activeRoomCall(roomId);
  if (!c) {
    const invited = roomId ? r.members : [x.uid, ...contactIds(x.uid)];
    c = { id: 'gc_' + crypto.randomBytes(6).toString('hex'), roomId, hostId: x.uid, callType: x.body.callType === 'video' ? 'video' : 'audio', participants: new Set(), invited };
    groupCalls.set(c.id, c);
    const invite = { callId: c.id, callType: c.callType, hostId: x.uid, hostName: x.user.displayName, roomId, roomName: r ? r.name : null };
    toUsers(invited.filter((id) => id !== x.uid), roomId ? 'group_call_invite' : 'group_call_invite_direct', invite);
    if (roomId) toUsers(r.members, 'room_group_call', roomCallJson(roomId));
  }
  c.participants.add(x.uid);
  return { call: groupCallJson(c) };
});
const groupCall = (x) => groupCalls.get(x.p.id) || fail(404, 'This call has ended');
route('GET', '/api/group-calls/:id', true, (x) => ({ call: groupCallJson(groupCall(x)) }));
route('POST', '/api/group-calls/:id/join', true, (x) => {
  const c = groupCall(x);
  need(c.invited.includes(x.uid), 403, 'Not invited to this call');
  c.participants.add(x.uid);
  return { call: groupCallJson(c) };
});
route('POST', '/api/group-calls/:id/leave', true, (x) => {
  const c = groupCall(x);
  c.participants.delete(x.uid);
  const ended = c.hostId === x.uid || c.participants.size === 0;
  if (ended) endGroupCall(c);
  return { ended, call: groupCallJson(c) };
});

// The program's location lookup reads this in the shape of an IP geolocation service.
function locate(ip) {
  const row = (seed.locations || []).find((l) => ip.startsWith(l.prefix));
  if (!row) fail(404, 'No location for ' + ip);
  const { prefix, ...place } = row;
  const offset = new Intl.DateTimeFormat('en', { timeZone: place.timezone, timeZoneName: 'longOffset' }).formatToParts(new Date()).find((p) => p.type === 'timeZoneName').value;
  return { ip, version: ip.includes(':') ? 'IPv6' : 'IPv4', ...place, country_code: place.country, utc_offset: offset.replace(/^GMT/, '').replace(':', '') || '+0000' };
}
route('GET', '/location/json', false, (x) => locate(x.req.socket.remoteAddress.replace(/^::ffff:/, '')));
route('GET', '/location/:ip/json', false, (x) => locate(x.p.ip));

const MAX_BODY = 50 * 1024 * 1024;
const readBody = (req) => req.upgradeBody || new Promise((resolve, reject) => {
  const chunks = [];
  let size = 0;
  req.on('data', (c) => { size += c.length; if (size > MAX_BODY) { reject(new HttpError(413, 'Too large')); req.destroy(); } else chunks.push(c); });
  req.on('end', () => resolve(Buffer.concat(chunks)));
  req.on('error', reject);
});
function multipart(buf, type) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(type || '');
  if (!m) return [];
  const sep = Buffer.from('--' + (m[1] || m[2]));
  const parts = [];
  for (let pos = buf.indexOf(sep); pos >= 0;) {
    const start = pos + sep.length;
    const next = buf.indexOf(sep, start);
    if (next < 0 || buf.subarray(start, start + 2).toString() === '--') break;
    const part = buf.subarray(start + 2, next - 2);
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString();
    parts.push({ name: (/; name="([^"]*)"/.exec(head) || [])[1], filename: (/filename="([^"]*)"/.exec(head) || [])[1],
      type: (/content-type:\s*([^\r\n;]+)/i.exec(head) || [])[1], data: part.subarray(split + 4) });
    pos = next;
  }
  return parts;
}
function upload(x) {
  const f = multipart(x.raw, x.req.headers['content-type']).find((p) => p.name === 'file' && p.filename !== undefined);
  need(f && f.data.length, 400, 'No file in the upload');
  const originalName = path.basename(f.filename || 'file');
  const filename = `${Date.now()}-${crypto.randomBytes(4).toString('hex')}-${originalName.replace(/[^\w.-]+/g, '_')}`;
  const mime = f.type || 'application/octet-stream';
  const url = '/uploads/chat/' + filename;
  files.set(url, { mime, data: f.data });
  const kind = /^(image|video|audio)\//.exec(mime)?.[1] || 'file';
  const att = { url, filename, originalName, size: f.data.length, mime, kind };
  return { ...att, attachment: att };
}
route('POST', '/api/chat/upload', true, upload);
route('POST', '/api/messages/upload', true, upload);

const PAGES = path.join(__dirname, 'public');
async function onRequest(req, res) {
  const send = (code, body, type = 'application/json; charset=utf-8') => {
    res.writeHead(code, { 'Content-Type': type, 'Cache-Control': 'no-store' });
    res.end(type.startsWith('application/json') ? JSON.stringify(body) : body);
  };
  try {
    const url = new URL(req.url, `http://${req.headers.host || HOST + ':' + PORT}`);
    const bearer = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
    if (url.pathname.startsWith('/uploads/') && req.method === 'GET') {
      const auth = verify(url.searchParams.get('token') || bearer);
      need(!auth.error, 401, auth.error);
      const f = files.get(decodeURIComponent(url.pathname));
      need(f, 404, 'No such upload');
      return send(200, f.data, f.mime);
    }
    if (/^\/[\w-]+\.(html|js)$/.test(url.pathname) && req.method === 'GET') {
      const file = path.join(PAGES, url.pathname);
      need(fs.existsSync(file), 404, 'Not found');
      return send(200, fs.readFileSync(file), url.pathname.endsWith('.js') ? 'text/javascript; charset=utf-8' : 'text/html; charset=utf-8');
    }
    const hit = routes.map((r) => ({ r, g: r.method === req.method && r.re.exec(url.pathname) })).find((h) => h.g);
    need(hit, 404, `No route ${req.method} ${url.pathname}`);
    const raw = await readBody(req);
    const x = { req, raw, q: url.searchParams, p: hit.g.groups || {}, origin: url.origin, host: url.hostname, body: {} };
    if (/json/.test(req.headers['content-type'] || '') && raw.length) {
      try { x.body = Object(JSON.parse(raw.toString())); } catch (e) { fail(400, 'Bad JSON'); }
    }
    if (hit.r.auth) {
      const auth = verify(bearer);
      need(!auth.error, 401, auth.error);
      Object.assign(x, auth, { user: users.get(auth.uid) });
    }
    send(200, await hit.r.fn(x));
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    send(e.code || 500, { error: e.message || 'Server error' });
  }
}

// ---------- Socket.IO ----------
const server = http.createServer(onRequest);
// The desktop's web view asks every request for an h2c upgrade; such requests reach 'upgrade', not
// 'request', so those outside /socket.io/ are answered as plain HTTP/1.1 here.
// Their bodies stay on the socket, so they are read from there.
server.on('upgrade', (req, socket, head) => {
  if (req.url.startsWith('/socket.io/')) return;
  const res = new http.ServerResponse(req);
  res.shouldKeepAlive = false;
  res.assignSocket(socket);
  const length = Math.min(Number(req.headers['content-length']) || 0, MAX_BODY);
  req.upgradeBody = new Promise((resolve) => {
    let body = head;
    const take = (c) => { body = Buffer.concat([body, c]); if (body.length >= length) done(); };
    const done = () => { socket.off('data', take); resolve(body.subarray(0, length)); };
    if (body.length >= length) done(); else socket.on('data', take);
  });
  onRequest(req, res);
});
const io = new Server(server, { path: '/socket.io/', cors: { origin: true }, destroyUpgrade: false });
io.on('connection', (socket) => {
  // Events other than authenticate count only once the socket has signed in.
  const on = (ev, fn) => socket.on(ev, (d) => {
    if (!socket.data.uid) return;
    try { fn(d && typeof d === 'object' ? d : {}, socket.data.uid); } catch (e) { console.error(ev, e); }
  });
  socket.on('authenticate', (d) => {
    const auth = verify(d && d.token);
    if (auth.error) return socket.emit('unauthorized', { error: auth.error });
    if (socket.data.uid) userSockets.get(socket.data.uid).delete(socket);
    const first = !online(auth.uid);
    Object.assign(socket.data, auth, { clientType: d.clientType || 'app' });
    if (!userSockets.has(auth.uid)) userSockets.set(auth.uid, new Set());
    userSockets.get(auth.uid).add(socket);
    socket.emit('authenticated', { user: userJson(users.get(auth.uid)), deviceId: auth.did });
    // The socket is told when its access token expires, so the desktop refreshes it in time.
    clearTimeout(socket.data.expiry);
    socket.data.expiry = setTimeout(() => socket.emit('unauthorized', { error: 'Token expired' }), auth.exp * 1000 - Date.now());
    socket.emit('feature_flags_updated', { flags });
    if (first) pushPresence(auth.uid);
  });
  socket.on('disconnect', () => {
    clearTimeout(socket.data.expiry);
    const uid = socket.data.uid;
    if (!uid) return;
    userSockets.get(uid).delete(socket);
    const c = calls.get(uid);
    if (c && (c.callerSock === socket || c.calleeSock === socket || !online(uid))) {
      const peer = c.callerId === uid ? c.calleeId : c.callerId;
      peerSockets(c, peer).forEach((s) => s.emit('call_ended', { fromId: uid, reason: 'disconnected' }));
      finishCall(c, c.acceptedAt ? 'answered' : 'missed', uid);
    }
    if (!online(uid)) pushPresence(uid);
  });
  on('get_contacts', (d, uid) => socket.emit('contacts', { contacts: contactGroups(uid) }));
  on('client_presence', (d) => Object.assign(socket.data, { visible: d.visible !== false, activeChatId: d.activeChatId || null, activeRoomId: d.activeRoomId || null }));
  on('set_status', (d, uid) => {
    const u = users.get(uid);
    Object.assign(u, { status: String(d.status || 'available'), statusMessage: String(d.statusMessage || '') });
    pushPresence(uid);
  });
  on('add_contact', (d, uid) => {
    const u = findUser(d.yahooId);
    const group = String(d.groupName || 'Friends').trim() || 'Friends';
    if (!u) return socket.emit('contact_error', { error: `No user named ${d.yahooId}` });
    if (u.id === uid) return socket.emit('contact_error', { error: 'You cannot add yourself' });
    if (contactIds(uid).has(u.id)) return socket.emit('contact_error', { error: `${u.displayName} is already a contact` });
    contacts.get(uid).push({ id: u.id, group, nickname: String(d.nickname || '').trim() || null });
    toUser(uid, 'contact_added', { contact: buddy(uid, contacts.get(uid).at(-1)), groupName: group });
  });
  on('send_message', (d, uid) => {
    const to = Number(d.toId);
    if (!users.has(to) || to === uid) return;
    storeDm(uid, to, d.body, d.type, d.clientMessageId);
  });
  on('buzz', (d, uid) => users.has(Number(d.toId)) && Number(d.toId) !== uid && storeDm(uid, Number(d.toId), 'BUZZ!!!', 'buzz'));
  on('get_history', (d, uid) => {
    const peer = Number(d.contactId);
    const t = thread(uid, peer);
    t.forEach((m) => m.toId === uid && (m.read = true));
    socket.emit('message_history', { contactId: peer, history: t.slice(-200).map(msgJson) });
  });

  on('get_rooms', (d, uid) => socket.emit('rooms_list', roomsList(uid)));
  on('join_room', (d, uid) => {
    const r = roomOf(d.roomId);
    if (!r || (r.isPrivate && !isMember(r, uid))) return;
    socket.join('room:' + r.id);
    if (!isMember(r, uid)) {
      r.members.push(uid);
      toUsers(r.members, 'room_members', membersJson(r));
      socket.emit('rooms_list', roomsList(uid));
    } else socket.emit('room_members', membersJson(r));
    socket.emit('room_joined', { roomId: r.id });
    askForWraps(r, uid, socket);
  });
  on('get_room_history', (d, uid) => {
    const r = roomOf(d.roomId);
    if (!isMember(r, uid)) return;
    const list = roomMsgs.filter((m) => m.roomId === r.id);
    r.lastRead[uid] = Math.max(r.lastRead[uid] || 0, ...list.map((m) => m.id));
    socket.emit('room_history', { roomId: r.id, history: list.slice(-200).map(msgJson) });
    pushRooms(uid);
  });
  on('send_room_message', (d, uid) => {
    const r = roomOf(d.roomId);
    if (!isMember(r, uid)) return;
    const m = { id: nextId++, fromId: uid, toId: 0, roomId: r.id, body: String(d.body ?? ''), type: d.type || 'text', createdAt: now() };
    roomMsgs.push(m);
    for (const id of r.members) if (socketsOf(id).some((s) => s.data.activeRoomId === r.id)) r.lastRead[id] = m.id;
    toUsers(r.members, 'room_message_received', msgJson(m));
    for (const id of r.members) if (!socketsOf(id).some((s) => s.data.activeRoomId === r.id)) pushRooms(id);
  });
  on('get_room_group_call', (d) => roomOf(d.roomId) && socket.emit('room_group_call', roomCallJson(Number(d.roomId))));

  // 1:1 calls: ringing, answer, decline, hang-up and busy; WebRTC signals are relayed to the call's sockets.
  on('call_request', (d, uid) => {
    const to = Number(d.toId);
    const callType = d.callType === 'video' ? 'video' : 'audio';
    if (!users.has(to) || to === uid) return socket.emit('call_error', { error: 'No such user' });
    const c = { callerId: uid, calleeId: to, callType, callerSock: socket, startedAt: Date.now() };
    if (blocks.get(to).has(uid) || !online(to)) { socket.emit('call_error', { error: `${users.get(to).displayName} is not available` }); return logCall(c, 'missed', uid); }
    if (calls.has(to) || calls.has(uid)) { socket.emit('call_busy', { toId: to }); return logCall(c, 'missed', uid); }
    calls.set(uid, c).set(to, c);
    const u = users.get(uid);
    toUser(to, 'call_incoming', { fromId: uid, fromName: u.displayName, fromAvatar: u.avatarUrl, callType });
    socket.emit('call_ringing', { toId: to });
  });
  on('call_accept', (d, uid) => {
    const c = calls.get(uid);
    if (!c || c.calleeId !== uid || c.callerId !== Number(d.fromId) || c.acceptedAt) return;
    Object.assign(c, { acceptedAt: Date.now(), calleeSock: socket });
    c.callerSock.emit('call_accepted', { byId: uid, callType: c.callType });
    toUser(uid, 'call_ended', { fromId: c.callerId, reason: 'answered_elsewhere' }, socket);
  });
  on('call_reject', (d, uid) => {
    const c = calls.get(uid);
    if (!c || c.calleeId !== uid || c.callerId !== Number(d.fromId)) return;
    c.callerSock.emit('call_rejected', { byId: uid });
    toUser(uid, 'call_ended', { fromId: c.callerId, reason: 'declined' }, socket);
    finishCall(c, 'declined', uid);
  });
  on('call_end', (d, uid) => {
    const c = calls.get(uid);
    const peer = c && (c.callerId === uid ? c.calleeId : c.callerId);
    if (!c || peer !== Number(d.toId)) return;
    peerSockets(c, peer).forEach((s) => s.emit('call_ended', { fromId: uid }));
    finishCall(c, c.acceptedAt ? 'answered' : 'cancelled', uid);
  });
  for (const ev of ['webrtc_offer', 'webrtc_answer', 'webrtc_ice_candidate']) {
    on(ev, (d, uid) => {
      const to = Number(d.toId);
      const c = calls.get(uid);
      const { toId, ...rest } = d;
      (c && (c.callerId === to || c.calleeId === to) ? peerSockets(c, to) : socketsOf(to)).forEach((s) => s.emit(ev, { ...rest, fromId: uid }));
    });
  }
});

// A STUN binding responder on the same port number (UDP), the ICE server that /api/ice-servers names.
const stun = dgram.createSocket('udp4');
stun.on('message', (m, from) => {
  if (m.length < 20 || m.readUInt16BE(0) !== 0x0001 || m.readUInt32BE(4) !== 0x2112a442) return;
  const out = Buffer.alloc(32);
  out.writeUInt16BE(0x0101, 0); // binding success
  out.writeUInt16BE(12, 2);
  m.copy(out, 4, 4, 20); // magic cookie and transaction id
  out.writeUInt16BE(0x0020, 20); // XOR-MAPPED-ADDRESS
  out.writeUInt16BE(8, 22);
  out.writeUInt16BE(0x0001, 24);
  out.writeUInt16BE(from.port ^ 0x2112, 26);
  out.writeUInt32BE((from.address.split('.').reduce((a, b) => a * 256 + Number(b), 0) ^ 0x2112a442) >>> 0, 28);
  stun.send(out, from.port, from.address);
});
stun.on('error', (e) => console.error('stun:', e.message));
stun.bind(PORT, HOST);

server.listen(PORT, HOST, () => console.log(`chat stand-in on http://${HOST}:${PORT} (access tokens live ${ACCESS_TTL}s)`));
