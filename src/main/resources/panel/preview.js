// Карточка объекта: /preview?id=… читает GET /api/listings/{id}.
(async function () {
  window.applyContent(localStorage.getItem("valranorLocale") || "ru");
  const id = new URLSearchParams(location.search).get("id") || "";
  const title = document.getElementById("title");
  const res = id ? await window.apiFetch("/listings/" + encodeURIComponent(id)) : { ok: false };
  if (!res.ok) { title.textContent = "Объект не найден"; return; }
  const l = res.data;
  document.title = "ValraNor Pro — " + l.title;
  title.textContent = l.title;
  document.getElementById("price").textContent =
    (l.priceAmd || 0).toLocaleString("ru-RU") + " AMD" + (l.dealType === "RENT" ? " / мес." : "");
  document.getElementById("address").textContent = [l.city, l.regionHint, l.addressLine].filter(Boolean).join(", ");
  document.getElementById("description").textContent = l.description || "";
  if (l.coverUrl) {
    const cover = document.getElementById("cover");
    cover.src = l.coverUrl;
    cover.alt = l.title;
    cover.hidden = false;
  }
  function links(listId, items, label) {
    const ul = document.getElementById(listId);
    if (!items || !items.length) { ul.appendChild(document.createElement("li")).textContent = "—"; return; }
    items.forEach(function (item) {
      const a = document.createElement("a");
      a.href = item.url;
      a.textContent = label(item);
      ul.appendChild(document.createElement("li")).appendChild(a);
    });
  }
  links("documents", l.documents, function (d) { return d.titleRu || d.originalName; });
  links("videos", l.videos, function (v) { return v.captionRu || v.originalName; });
})();
