// Публичная подборка: /share?token=… читает GET /api/public/collections/{token}.
(async function () {
  window.applyContent(localStorage.getItem("valranorLocale") || "ru");
  const token = new URLSearchParams(location.search).get("token") || "";
  const name = document.getElementById("name");
  const res = token ? await window.apiFetch("/public/collections/" + encodeURIComponent(token)) : { ok: false };
  if (!res.ok) { name.textContent = "Подборка не найдена"; return; }
  name.textContent = res.data.name;
  const ul = document.getElementById("listings");
  res.data.listings.forEach(function (l) {
    const li = document.createElement("li");
    if (l.coverUrl) {
      const img = document.createElement("img");
      img.src = l.coverUrl;
      img.alt = l.title;
      li.appendChild(img);
    }
    const a = document.createElement("a");
    a.href = "/preview?id=" + encodeURIComponent(l.id);
    a.textContent = l.title;
    li.appendChild(a);
    const meta = document.createElement("div");
    meta.className = "meta";
    meta.textContent = [l.city, l.addressLine, (l.priceAmd || 0).toLocaleString("ru-RU") + " AMD"].filter(Boolean).join(" · ");
    li.appendChild(meta);
    ul.appendChild(li);
  });
})();
