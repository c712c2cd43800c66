/*
 * Translates fixed English UI strings into Azerbaijani, Russian or Turkish by table lookup. The
 * English text itself is the key, and each row holds the three translations in a fixed order. set
 * picks that row index from a language code, initial chooses a code from a saved value or the
 * device locale, and tr or the .l shortcut performs the lookup. Until set selects a non-English
 * language, and for any key missing from the table, strings come back unchanged.
 */
package com.lorlerel.crownkeep

import java.util.Locale

/**
 * Each read calls Lang.tr, so the result follows the current language. Callers apply it to the raw
 * pattern before format, as in "WAVE %d/%d".l.format(w, t), because the keys are the unformatted
 * strings.
 */
val String.l: String get() = Lang.tr(this)

object Lang {
    // The codes set accepts; any other code falls back to "en".
    val CODES = listOf("en", "az", "ru", "tr")
    // Each language's name written in that language, for display.
    val NAMES = mapOf("en" to "ENGLISH", "az" to "AZƏRBAYCAN", "ru" to "РУССКИЙ", "tr" to "TÜRKÇE")

    // Keys must match the English text exactly, including case, punctuation and the ellipsis
    // character; a key differing by any character is not found and stays English. Rows list az,
    // ru, tr in the order set indexes them, so a row with fewer than three entries would throw on
    // lookup. In format patterns a literal percent sign is written %%, as in "+%d%% damage".
    private val translations: Map<String, Array<String>> = mapOf(
        "PLAY" to arrayOf("OYNA", "ИГРАТЬ", "OYNA"),
        "LOADING..." to arrayOf("YÜKLƏNİR...", "ЗАГРУЗКА...", "YÜKLENİYOR..."),
        "Waking up the heroes…" to arrayOf("Qəhrəmanlar oyanır…", "Будим героев…", "Kahramanlar uyanıyor…"),
        "Loading fonts…" to arrayOf("Şriftlər yüklənir…", "Загрузка шрифтов…", "Yazı tipleri yükleniyor…"),
        "Tuning the music…" to arrayOf("Musiqi köklənir…", "Настраиваем музыку…", "Müzik hazırlanıyor…"),
        "Drawing icons…" to arrayOf("İkonlar çəkilir…", "Рисуем иконки…", "Simgeler çiziliyor…"),
        "Preparing the kingdom…" to arrayOf("Krallıq hazırlanır…", "Готовим королевство…", "Krallık hazırlanıyor…"),
        "Building the castle…" to arrayOf("Qala tikilir…", "Строим замок…", "Kale inşa ediliyor…"),
        "MISSIONS" to arrayOf("MİSSİYALAR", "МИССИИ", "GÖREVLER"),
        "UPGRADES" to arrayOf("GÜCLƏNDİRMƏ", "УЛУЧШЕНИЯ", "GELİŞTİRME"),
        "SETTINGS" to arrayOf("AYARLAR", "НАСТРОЙКИ", "AYARLAR"),
        "MISSION %d" to arrayOf("MİSSİYA %d", "МИССИЯ %d", "GÖREV %d"),
        "MISSION %d CLEARED" to arrayOf("MİSSİYA %d KEÇİLDİ", "МИССИЯ %d ПРОЙДЕНА", "GÖREV %d TAMAMLANDI"),
        "Complete mission %d first" to arrayOf("Əvvəlcə missiya %d keçilməlidir", "Сначала пройдите миссию %d", "Önce görev %d tamamlanmalı"),
        "KEEP UPGRADED!" to arrayOf("QALA GÜCLƏNDİ!", "ЗАМОК УЛУЧШЕН!", "KALE GELİŞTİ!"),
        "KEEP RESTORED!" to arrayOf("QALA BƏRPA OLUNDU!", "ЗАМОК ВОССТАНОВЛЕН!", "KALE ONARILDI!"),
        "WAVE %d CLEARED" to arrayOf("DALĞA %d DƏF EDİLDİ", "ВОЛНА %d ОТБИТА", "DALGA %d PÜSKÜRTÜLDÜ"),
        "+%d GEMS" to arrayOf("+%d ALMAZ", "+%d КРИСТАЛЛОВ", "+%d ELMAS"),
        "DEFEAT" to arrayOf("MƏĞLUBİYYƏT", "ПОРАЖЕНИЕ", "YENİLGİ"),
        "PAUSED" to arrayOf("FASİLƏ", "ПАУЗА", "DURAKLATILDI"),
        "RESUME" to arrayOf("DAVAM", "ПРОДОЛЖИТЬ", "DEVAM"),
        "VICTORY!" to arrayOf("QƏLƏBƏ!", "ПОБЕДА!", "ZAFER!"),
        "CONTINUE" to arrayOf("DAVAM ET", "ПРОДОЛЖИТЬ", "DEVAM ET"),
        "RETRY" to arrayOf("YENİDƏN", "ЗАНОВО", "TEKRAR"),
        "FREE GEMS" to arrayOf("PULSUZ ALMAZ", "БЕСПЛАТНЫЕ КРИСТАЛЛЫ", "BEDAVA ELMAS"),
        "FREE CHEST" to arrayOf("PULSUZ SANDIQ", "БЕСПЛАТНЫЙ СУНДУК", "BEDAVA SANDIK"),
        "SHOP" to arrayOf("MAĞAZA", "МАГАЗИН", "MAĞAZA"),
        "CLAIM" to arrayOf("AL", "ЗАБРАТЬ", "AL"),
        "OPEN!" to arrayOf("AÇ!", "ОТКРЫТЬ!", "AÇ!"),
        "NOT ENOUGH GEMS" to arrayOf("ALMAZ ÇATMIR", "МАЛО КРИСТАЛЛОВ", "ELMAS YETERSİZ"),
        "GET READY" to arrayOf("HAZIRLAŞ", "ПРИГОТОВЬТЕСЬ", "HAZIRLAN"),
        "UPGRADE" to arrayOf("GÜCLƏNDİR", "УЛУЧШИТЬ", "GELİŞTİR"),
        "STARTING GOLD" to arrayOf("BAŞLANĞIC QIZIL", "СТАРТОВОЕ ЗОЛОТО", "BAŞLANGIÇ ALTINI"),
        "MUSIC" to arrayOf("MUSİQİ", "МУЗЫКА", "MÜZİK"),
        "SOUND" to arrayOf("SƏS", "ЗВУК", "SES"),
        "VIBRATION" to arrayOf("TİTRƏMƏ", "ВИБРАЦИЯ", "TİTREŞİM"),
        "LANGUAGE" to arrayOf("DİL", "ЯЗЫК", "DİL"),
        "PRIVACY POLICY" to arrayOf("MƏXFİLİK SİYASƏTİ", "КОНФИДЕНЦИАЛЬНОСТЬ", "GİZLİLİK POLİTİKASI"),
        "PRIVACY CHOICES" to arrayOf("MƏXFİLİK SEÇİMLƏRİ", "НАСТРОЙКИ ПРИВАТНОСТИ", "GİZLİLİK SEÇENEKLERİ"),
        "REMINDERS" to arrayOf("XATIRLATMALAR", "НАПОМИНАНИЯ", "HATIRLATMALAR"),
        "ON" to arrayOf("AÇIQ", "ВКЛ", "AÇIK"),
        "OFF" to arrayOf("BAĞLI", "ВЫКЛ", "KAPALI"),
        "OK" to arrayOf("OLDU", "ОК", "TAMAM"),
        "WALL" to arrayOf("DİVAR", "СТЕНА", "DUVAR"),
        "TOWER POWER" to arrayOf("QÜLLƏ GÜCÜ", "СИЛА БАШЕН", "KULE GÜCÜ"),
        "KEEP HEALTH" to arrayOf("QALA CANI", "ЗДОРОВЬЕ ЗАМКА", "KALE CANI"),
        "COIN MAGNET" to arrayOf("SİKKƏ MAQNİTİ", "МАГНИТ МОНЕТ", "ALTIN MIKNATISI"),
        "LV %d" to arrayOf("SV %d", "УР %d", "SV %d"),
        "NEXT" to arrayOf("NÖVBƏTİ", "ДАЛЕЕ", "SONRAKİ"),
        "MAX" to arrayOf("MAKS", "МАКС", "MAKS"),
        "YES" to arrayOf("BƏLİ", "ДА", "EVET"),
        "NOT NOW" to arrayOf("SONRA", "НЕ СЕЙЧАС", "ŞİMDİ DEĞİL"),
        "Get notified when your daily reward is ready?" to arrayOf("Gündəlik hədiyyə hazır olanda xəbər verək?", "Сообщить, когда ежедневная награда будет готова?", "Günlük ödülün hazır olunca haber verelim mi?"),
        "Come back every day for bigger rewards!" to arrayOf("Hər gün qayıt — hədiyyələr böyüyür!", "Заходите каждый день — награды растут!", "Her gün gel, ödüller büyüsün!"),
        "DAILY" to arrayOf("GÜNDƏLİK", "НАГРАДА", "GÜNLÜK"),
        "DAILY REWARD" to arrayOf("GÜNDƏLİK HƏDİYYƏ", "ЕЖЕДНЕВНАЯ НАГРАДА", "GÜNLÜK ÖDÜL"),
        "Next reward in %s" to arrayOf("Növbəti hədiyyə: %s", "Следующая награда через %s", "Sonraki ödül: %s"),
        "DAY %d" to arrayOf("GÜN %d", "ДЕНЬ %d", "GÜN %d"),
        "%d left today" to arrayOf("Bu gün %d qalıb", "Осталось сегодня: %d", "Bugün %d kaldı"),
        "Every 6 hours" to arrayOf("Hər 6 saatdan bir", "Каждые 6 часов", "Her 6 saatte bir"),
        "LOBBY" to arrayOf("LOBBİ", "ЛОББИ", "LOBİ"),
        "HERO DAMAGE" to arrayOf("QƏHRƏMAN GÜCÜ", "УРОН ГЕРОЯ", "KAHRAMAN HASARI"),
        "FIRE RATE" to arrayOf("ATƏŞ SÜRƏTİ", "СКОРОСТРЕЛЬНОСТЬ", "ATEŞ HIZI"),
        "NEXT WAVE %d" to arrayOf("NÖVBƏTİ DALĞA %d", "ВОЛНА ЧЕРЕЗ %d", "SONRAKİ DALGA %d"),
        "BOSS INCOMING!" to arrayOf("BOSS GƏLİR!", "ИДЁТ БОСС!", "BOSS GELİYOR!"),
        "FINAL WAVE" to arrayOf("SON DALĞA", "ПОСЛЕДНЯЯ ВОЛНА", "SON DALGA"),
        "BUILD & DEFEND" to arrayOf("TİK VƏ QORU", "СТРОЙ И ЗАЩИЩАЙ", "İNŞA ET VE SAVUN"),
        "DEFEND THE KEEP" to arrayOf("QALANI QORU", "ЗАЩИТИТЕ ЗАМОК", "KALEYİ SAVUN"),
        "Build more defenses!" to arrayOf("Daha çox müdafiə tik!", "Стройте больше защиты!", "Daha fazla savunma kur!"),
        "Stand on the pad to build!" to arrayOf("Tikmək üçün meydançaya dur!", "Встаньте на площадку, чтобы строить!", "İnşa etmek için alana bas!"),
        "Collect gold from enemies" to arrayOf("Düşmənlərdən qızıl yığ", "Собирайте золото с врагов", "Düşmanlardan altın topla"),
        "WAVE %d/%d REACHED" to arrayOf("ÇATILAN DALĞA: %d/%d", "ДОСТИГНУТА ВОЛНА %d/%d", "ULAŞILAN DALGA: %d/%d"),
        "WAVE %d" to arrayOf("DALĞA %d", "ВОЛНА %d", "DALGA %d"),
        "WAVE %d/%d" to arrayOf("DALĞA %d/%d", "ВОЛНА %d/%d", "DALGA %d/%d"),
        "%d WAVES" to arrayOf("%d DALĞA", "ВОЛН: %d", "%d DALGA"),
        "CAMPAIGN COMPLETE!" to arrayOf("KAMPANİYA TAMAMLANDI!", "КАМПАНИЯ ПРОЙДЕНА!", "SEFER TAMAMLANDI!"),
        "%d BOSSES" to arrayOf("%d BOSS", "БОССОВ: %d", "%d BOSS"),
        "FIRST CLEAR BONUS!" to arrayOf("İLK QƏLƏBƏ BONUSU!", "БОНУС ЗА ПЕРВУЮ ПОБЕДУ!", "İLK ZAFER BONUSU!"),
        "GEMS DOUBLED!" to arrayOf("ALMAZLAR İKİQAT!", "КРИСТАЛЛЫ УДВОЕНЫ!", "ELMASLAR İKİ KATI!"),
        "×2 GEMS" to arrayOf("×2 ALMAZ", "×2 КРИСТАЛЛА", "×2 ELMAS"),
        "KEEP %d" to arrayOf("QALA %d", "ЗАМОК %d", "KALE %d"),
        "Hero & towers stronger" to arrayOf("Qəhrəman və qüllələr güclənir", "Герой и башни сильнее", "Kahraman ve kuleler güçlendi"),
        "+%d%% damage" to arrayOf("+%d%% zərər", "+%d%% урона", "+%d%% hasar"),
        "+60% KEEP HEALTH" to arrayOf("+60% QALA CANI", "+60% ЗДОРОВЬЯ ЗАМКА", "+60% KALE CANI"),
        "+%d%% keep health" to arrayOf("+%d%% qala canı", "+%d%% здоровья замка", "+%d%% kale canı"),
        "+%d%% tower damage" to arrayOf("+%d%% qüllə zərəri", "+%d%% урона башен", "+%d%% kule hasarı"),
        "+%d%% attack speed" to arrayOf("+%d%% atəş sürəti", "+%d%% скорости атаки", "+%d%% saldırı hızı"),
        "+%d%% pickup radius" to arrayOf("+%d%% yığım radiusu", "+%d%% радиус сбора", "+%d%% toplama alanı"),
        "+%d gold at start" to arrayOf("Başlanğıcda +%d qızıl", "+%d золота на старте", "Başlangıçta +%d altın"),
        "Hold the line!" to arrayOf("Mövqeni saxla!", "Держите оборону!", "Hattı koru!"),
        "Upgrade your hero and towers in the lobby!" to arrayOf("Lobbidə qəhrəmanı və qüllələri gücləndir!", "Улучшайте героя и башни в лобби!", "Lobide kahramanı ve kuleleri geliştir!"),
        "OPEN" to arrayOf("AÇ", "ОТКРЫТЬ", "AÇ"),
    )

    var code: String = "en"
        private set
    // -1 means English, and tr then returns its input unchanged.
    private var idx = -1

    // Unknown codes become "en". The index comes from the az/ru/tr order: "ru" gives 1, while "en"
    // or "de" gives -1.
    fun set(c: String) {
        code = if (c in CODES) c else "en"
        idx = listOf("az", "ru", "tr").indexOf(code)
    }

    // A non-empty saved code is returned as-is without checking CODES; set normalises it later.
    // Otherwise the device language decides: Ukrainian, Belarusian, Kazakh and Kyrgyz map to
    // Russian, and unlisted languages map to English.
    fun initial(saved: String): String {
        if (saved.isNotEmpty()) return saved
        return when (Locale.getDefault().language) {
            "az" -> "az"; "ru", "uk", "be", "kk", "ky" -> "ru"; "tr" -> "tr"; else -> "en"
        }
    }

    // Returns the input unchanged when English is active or the key is absent, so untranslated
    // strings show in English.
    fun tr(s: String): String {
        if (idx < 0) return s
        val row = translations[s] ?: return s
        return row[idx]
    }
}
