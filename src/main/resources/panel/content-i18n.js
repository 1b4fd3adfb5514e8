// Тексты страниц на en и am: элементы с data-content="ключ" получают текст из /content/{locale}.json.
// Для ru остаётся собственный текст страницы.
window.applyContent = async function (locale) {
  if (locale !== "en" && locale !== "am") return;
  const res = await fetch("/content/" + locale + ".json");
  if (!res.ok) return;
  const texts = await res.json();
  document.querySelectorAll("[data-content]").forEach(function (el) {
    const text = texts[el.getAttribute("data-content")];
    if (text) el.textContent = text;
  });
};
