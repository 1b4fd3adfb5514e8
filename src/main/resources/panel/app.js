// Панель: пользователь, уведомления и разделы по hash-маршрутам.
(function () {
  if (!localStorage.getItem(window.TOKEN_KEY)) { location.href = "/login.html"; return; }
  const view = document.getElementById("view");

  function el(tag, text, cls) {
    const node = document.createElement(tag);
    if (text !== undefined) node.textContent = text;
    if (cls) node.className = cls;
    return node;
  }

  function translate() {
    document.querySelectorAll("[data-i18n]").forEach(function (node) {
      node.textContent = window.t(node.getAttribute("data-i18n"));
    });
  }

  function renderList(items, line, meta) {
    const ul = el("ul", undefined, "list");
    if (!items.length) ul.appendChild(el("li", window.t("empty")));
    items.forEach(function (item) {
      const li = el("li");
      li.appendChild(line(item));
      if (meta) li.appendChild(el("div", meta(item), "meta"));
      ul.appendChild(li);
    });
    return ul;
  }

  async function showCatalog() {
    const form = el("form", undefined, "search");
    const input = el("input");
    input.placeholder = window.t("search");
    input.value = new URLSearchParams(location.hash.split("?")[1] || "").get("q") || "";
    form.appendChild(input);
    form.appendChild(el("button", window.t("search")));
    form.addEventListener("submit", function (ev) {
      ev.preventDefault();
      location.hash = "#/?q=" + encodeURIComponent(input.value);
    });
    const res = await window.apiFetch("/listings?q=" + encodeURIComponent(input.value));
    view.replaceChildren(form, renderList(res.data || [], function (l) {
      const a = el("a", l.title);
      a.href = "/preview?id=" + encodeURIComponent(l.id);
      const span = el("span");
      span.appendChild(a);
      if (l.isInTop) span.appendChild(el("span", "TOP", "top"));
      return span;
    }, function (l) {
      return [l.city, l.addressLine, (l.priceAmd || 0).toLocaleString("ru-RU") + " AMD"].filter(Boolean).join(" · ");
    }));
  }

  const sections = {
    fixations: { path: "/fixations", line: function (f) { return f.leadName + " — " + f.listingTitle; }, meta: function (f) { return f.status; } },
    deals: { path: "/deals", line: function (d) { return d.listingTitle || d.listingId; }, meta: function (d) { return d.status + (d.leadName ? " · " + d.leadName : ""); } },
    leads: { path: "/leads", line: function (l) { return l.name + " " + l.phone; }, meta: function (l) { return l.status + (l.listingTitle ? " · " + l.listingTitle : ""); } },
    tasks: { path: "/tasks", line: function (t) { return t.title; }, meta: function (t) { return t.status + " · " + t.dueAtIso; } }
  };

  async function route() {
    const name = location.hash.replace(/^#\/?/, "").split("?")[0];
    if (name === "login") {
      const invite = new URLSearchParams(location.hash.split("?")[1] || "").get("invite");
      location.href = "/login.html" + (invite ? "?invite=" + encodeURIComponent(invite) : "");
      return;
    }
    const section = sections[name];
    if (!section) { await showCatalog(); return; }
    view.replaceChildren(el("p", window.t("loading")));
    const res = await window.apiFetch(section.path);
    view.replaceChildren(el("h1", window.t(name)), renderList(res.data || [], function (item) {
      return el("span", section.line(item));
    }, section.meta));
  }

  async function start() {
    const me = await window.apiFetch("/auth/me");
    if (!me.ok) { localStorage.removeItem(window.TOKEN_KEY); location.href = "/login.html"; return; }
    window.setLocale(me.data.locale);
    translate();
    window.applyContent(window.LOCALE);
    document.getElementById("user").textContent =
      me.data.name + " · " + me.data.role + " · " + window.t("plan") + ": " + me.data.effectivePlan;
    const notes = await window.apiFetch("/notifications");
    const ul = document.getElementById("notifications");
    (notes.data || []).forEach(function (n) {
      const li = el("li");
      const a = el("a", n.title);
      a.href = n.link;
      li.appendChild(a);
      li.appendChild(el("div", n.body, "meta"));
      ul.appendChild(li);
    });
    window.addEventListener("hashchange", route);
    await route();
  }

  document.getElementById("logout").addEventListener("click", async function () {
    await window.apiFetch("/auth/logout", { method: "POST" });
    localStorage.removeItem(window.TOKEN_KEY);
    location.href = "/login.html";
  });

  start();
})();
