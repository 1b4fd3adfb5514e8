// Базовый путь API и общий запрос с токеном для всех скриптов панели.
window.API_BASE = "/api";
window.TOKEN_KEY = "valranorToken";

window.apiFetch = async function (path, options) {
  const opts = Object.assign({ headers: {} }, options || {});
  const token = localStorage.getItem(window.TOKEN_KEY);
  if (token) opts.headers["Authorization"] = "Bearer " + token;
  if (opts.body && typeof opts.body !== "string") {
    opts.body = JSON.stringify(opts.body);
    opts.headers["Content-Type"] = "application/json";
  }
  const res = await fetch(window.API_BASE + path, opts);
  let data = null;
  try { data = await res.json(); } catch (e) { data = null; }
  return { ok: res.ok, status: res.status, data: data };
};
