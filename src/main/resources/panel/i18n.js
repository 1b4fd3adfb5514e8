// Строки интерфейса на ru, en и am; язык — поле locale вошедшего пользователя.
window.I18N = {
  ru: {
    catalog: "Каталог", fixations: "Фиксации", deals: "Сделки", leads: "Лиды", tasks: "Задачи",
    logout: "Выйти", search: "Поиск", notifications: "Уведомления", empty: "Пусто",
    plan: "Тариф", loading: "Загрузка…", notFound: "Не найдено", error: "Ошибка"
  },
  en: {
    catalog: "Catalog", fixations: "Fixations", deals: "Deals", leads: "Leads", tasks: "Tasks",
    logout: "Log out", search: "Search", notifications: "Notifications", empty: "Empty",
    plan: "Plan", loading: "Loading…", notFound: "Not found", error: "Error"
  },
  am: {
    catalog: "Կատալոգ", fixations: "Ֆիքսացիաներ", deals: "Գործարքներ", leads: "Լիդեր", tasks: "Առաջադրանքներ",
    logout: "Ելք", search: "Որոնում", notifications: "Ծանուցումներ", empty: "Դատարկ",
    plan: "Սակագին", loading: "Բեռնում…", notFound: "Չի գտնվել", error: "Սխալ"
  }
};
window.LOCALE = localStorage.getItem("valranorLocale") || "ru";

window.setLocale = function (locale) {
  window.LOCALE = window.I18N[locale] ? locale : "ru";
  localStorage.setItem("valranorLocale", window.LOCALE);
};

window.t = function (key) {
  const table = window.I18N[window.LOCALE] || window.I18N.ru;
  return table[key] || window.I18N.ru[key] || key;
};
