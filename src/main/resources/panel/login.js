// Вход по демо-OTP: код на телефон, затем проверка; токен сохраняется и открывается панель.
(function () {
  const phone = document.getElementById("phone");
  const code = document.getElementById("code");
  const hint = document.getElementById("hint");
  const error = document.getElementById("error");
  window.applyContent(localStorage.getItem("valranorLocale") || "ru");

  const messages = {
    phone_required: "Введите телефон в формате +374…",
    otp_invalid: "Неверный код"
  };
  function showError(data) {
    const reason = data && data.error;
    error.textContent = messages[reason] || "Ошибка: " + (reason || "нет ответа");
  }

  document.getElementById("send").addEventListener("click", async function () {
    error.textContent = "";
    hint.textContent = "";
    const res = await window.apiFetch("/auth/otp/send", { method: "POST", body: { phone: phone.value } });
    if (res.ok) hint.textContent = res.data.hint; else showError(res.data);
  });

  document.getElementById("login-form").addEventListener("submit", async function (ev) {
    ev.preventDefault();
    error.textContent = "";
    const res = await window.apiFetch("/auth/otp/verify", { method: "POST", body: { phone: phone.value, code: code.value } });
    if (!res.ok) { showError(res.data); return; }
    localStorage.setItem(window.TOKEN_KEY, res.data.token);
    location.href = "/";
  });
})();
