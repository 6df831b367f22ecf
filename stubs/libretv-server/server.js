// Stand-in for the LibreTV web server bundle (not available here): the build zips this folder into
// assets/libretv-server.zip. It listens on HOSTNAME:PORT, POST /api/auth checks PASSWORD and sets a
// session cookie, and the cookie-gated page lists DEFAULT_SOURCES and calls the YingkuAndroid bridge.
'use strict';
const http = require('http');
const crypto = require('crypto');

const sessions = new Set();
const sources = JSON.parse(process.env.DEFAULT_SOURCES || '[]');

function session(request) {
  const match = /(?:^|;\s*)libretv_session=([a-f0-9]+)/.exec(request.headers.cookie || '');
  return match && sessions.has(match[1]);
}

function escape(text) {
  return String(text).replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');
}

function page() {
  const items = sources.map(s => '<li data-key="' + escape(s.key) + '">' + escape(s.name) + '</li>').join('');
  return '<!doctype html><html><head><meta charset="utf-8"><title>LibreTV</title></head><body>' +
    '<h1>LibreTV</h1><ul id="sources">' + items + '</ul><p id="version"></p><script>' +
    'var host = window.YingkuAndroid;' +
    'window.yingkuPageReady = true;' +
    'window.yingkuRemote = function (key) { return key !== "back"; };' +
    'if (host) {' +
    ' document.getElementById("version").textContent = host.version();' +
    ' var legacy = JSON.parse(host.legacySnapshot() || "{}");' +
    ' host.theme(legacy.settings && legacy.settings.theme || "dark");' +
    ' host.ready();' +
    '}' +
    '</script></body></html>';
}

function body(request) {
  return new Promise(resolve => {
    let data = '';
    request.on('data', chunk => { if (data.length < 65536) data += chunk; });
    request.on('end', () => resolve(data));
  });
}

http.createServer(async (request, response) => {
  const path = request.url.split('?')[0];
  if (request.method === 'POST' && path === '/api/auth') {
    let password = '';
    try { password = JSON.parse(await body(request)).password; } catch (error) { }
    if (password !== process.env.PASSWORD) {
      response.writeHead(401, { 'Content-Type': 'application/json' });
      return response.end('{"ok":false}');
    }
    const id = crypto.randomBytes(16).toString('hex');
    sessions.add(id);
    response.writeHead(200, {
      'Content-Type': 'application/json',
      'Set-Cookie': 'libretv_session=' + id + '; Path=/; HttpOnly; SameSite=Lax' +
        (process.env.COOKIE_SECURE === 'true' ? '; Secure' : '')
    });
    return response.end('{"ok":true}');
  }
  if (!session(request)) {
    response.writeHead(401, { 'Content-Type': 'text/plain; charset=utf-8' });
    return response.end('login required');
  }
  if (path === '/api/sources') {
    response.writeHead(200, { 'Content-Type': 'application/json' });
    return response.end(JSON.stringify(sources));
  }
  response.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
  response.end(page());
}).listen(Number(process.env.PORT), process.env.HOSTNAME, () => {
  console.log('libretv stand-in listening on ' + process.env.HOSTNAME + ':' + process.env.PORT);
});
