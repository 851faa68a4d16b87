// Stand-in for the chat service: what its three pages share (the desktop's session from localStorage, API calls).
const Q = new URLSearchParams(location.search);
const $ = (id) => document.getElementById(id);
const show = (id, text) => { $(id).textContent = text; };
function me() {
  try { return JSON.parse(localStorage.getItem('yoyo_user') || 'null'); } catch (e) { return null; }
}
async function api(path, method = 'GET', body) {
  const go = () => fetch(path, { method, headers: { 'Content-Type': 'application/json', Authorization: 'Bearer ' + (localStorage.getItem('yoyo_access_token') || '') }, body: body && JSON.stringify(body), keepalive: path.endsWith('/leave') });
  let r = await go();
  const rt = localStorage.getItem('yoyo_refresh_token');
  if (r.status === 401 && rt) {
    const rr = await fetch('/api/refresh', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ refreshToken: rt }) });
    if (rr.ok) { localStorage.setItem('yoyo_access_token', (await rr.json()).accessToken); r = await go(); }
  }
  const data = await r.json().catch(() => ({}));
  if (!r.ok) throw new Error(data.error || 'HTTP ' + r.status);
  return data;
}
// Shows the stored user, or says that the desktop stored none; returns the user.
function header() {
  const u = me();
  show('who', u ? `${u.displayName} (${u.yahooId}, id ${u.id})` : 'No signed-in user in this page (localStorage has no yoyo_user)');
  return u;
}
const fail = (e) => show('error', e.message);
