package la2.tools.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lightweight, dependency-free update checker.
 *
 * <p>Reads a single JSON manifest from {@link #MANIFEST_URL} (one entry per product
 * under a top-level {@code "products"} object), compares the {@code latest} entry for the
 * requested {@code productKey} against the running version with a numeric segment-by-
 * segment comparison ({@code 14.35.0} is newer than {@code 14.9.9}, because {@code 35>9}),
 * and reports back only when the running build is behind.</p>
 * <ul>
 *   <li><b>Fire-and-forget.</b> Runs on a daemon thread; in {@link #checkAsync} every
 *       exception (network, parse, malformed JSON) is swallowed.</li>
 *   <li><b>Stateless.</b> The caller decides when and how often to call
 *       {@link #checkAsync}/{@link #checkManual}.</li>
 *   <li><b>Zero third-party dependencies.</b> {@link java.net.HttpURLConnection} plus a
 *       tiny regex-based field extractor.</li>
 * </ul>
 *
 * <p>Manifest format:</p>
 * <pre>{@code
 * {
 *   "products": {
 *     "bypass":   { "latest": "14.12.3", "type": "free", "url": "https://..." },
 *     "macros":   { "latest": "14.31.0", "type": "paid", "url": "https://..." }
 *   }
 * }
 * }</pre>
 * <p>{@code type} is {@code "free"} or {@code "paid"}: for paid products the {@code url}
 * is treated as a support/contact link rather than a download link — see
 * {@link Notifier}'s {@code paid} parameter and the texts {@link #texts(String)} provides.</p>
 */
public final class UpdateChecker {

    /** Location of the shared update manifest; the system property {@code update.manifest.url} overrides it. */
    public static final String MANIFEST_URL = System.getProperty("update.manifest.url", "https://updates.example/updates.json");

    /** Callback invoked when a newer version is available. Runs on the checker's own daemon
     *  thread — wrap UI work accordingly. */
    public interface Notifier {
        /**
         * @param productName    display name of the product
         * @param currentVersion the version running right now
         * @param latest         the newer version advertised by the manifest
         * @param paid           true when the manifest marks this product as paid —
         *                       callers should show the support/contact variant of the
         *                       announcement
         * @param url            link target — download page for free products, a
         *                       support/contact page for paid ones
         */
        void updateAvailable(String productName, String currentVersion, String latest, boolean paid, String url);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private UpdateChecker() {}

    /**
     * Asynchronously checks {@code productKey} against the manifest and invokes
     * {@code notifier} only if a strictly newer version is available. Never throws;
     * any error (offline, DNS failure, bad JSON, missing key) is silently ignored.
     *
     * @param productKey     key in the manifest's {@code products} map
     * @param productName    display name passed back to {@code notifier}
     * @param currentVersion version of the running build, e.g. "14.35.0"
     * @param notifier       called once per update found; never called if no update is
     *                       available or the manifest can't be fetched/parsed
     */
    public static void checkAsync(String productKey, String productName, String currentVersion, Notifier notifier) {
        Thread t = new Thread(() -> {
            try {
                String json = httpGet(MANIFEST_URL);
                String obj = extractObject(json, productKey);
                if (obj == null) return;
                String latest = field(obj, "latest");
                if (latest == null || !isNewer(latest, currentVersion)) return;
                // A missing or unrecognised type gives null or another value, so the product is
                // treated as free.
                boolean paid = "paid".equalsIgnoreCase(field(obj, "type"));
                String url = field(obj, "url");
                // A missing or empty url falls back to the site root, so the notifier never
                // receives null or an empty link.
                if (url == null || url.isEmpty()) url = "https://updates.example/";
                // Anything the notifier throws is swallowed by the catch below, so a failing
                // callback goes unnoticed.
                notifier.updateAvailable(productName, currentVersion, latest, paid, url);
            } catch (Throwable ignored) {
                // Any failure (offline, DNS, TLS, malformed manifest) is ignored.
            }
        }, "update-check-" + productKey);
        // A daemon thread does not keep the JVM alive, so a check still in flight at exit is
        // simply abandoned.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Manual variant of {@link #checkAsync}: distinguishes "up to date" from
     * "couldn't check" so the caller can give feedback either way. Runs on the
     * checker's own daemon thread; callbacks fire there too.
     *
     * @param productKey     key in the manifest's {@code products} map
     * @param productName    display name passed back to {@code onNewer}
     * @param currentVersion version of the running build
     * @param onNewer        called once when a strictly newer version is found
     * @param onUpToDate     called when the manifest was fetched and parsed but no
     *                       strictly newer version is advertised
     * @param onError        called on any fetch/parse/lookup failure (offline, DNS,
     *                       malformed JSON, missing key)
     */
    public static void checkManual(String productKey, String productName, String currentVersion,
                                   Notifier onNewer, Runnable onUpToDate, Runnable onError) {
        // Any exception thrown by onNewer or onUpToDate lands in the catch below and also triggers
        // onError, so one check can report both an outcome and a failure.
        Thread t = new Thread(() -> {
            try {
                String json = httpGet(MANIFEST_URL);
                String obj = extractObject(json, productKey);
                // An unknown product key and an entry without "latest" both count as errors, not
                // as "up to date".
                String latest = obj == null ? null : field(obj, "latest");
                if (latest == null) {
                    if (onError != null) onError.run();
                    return;
                }
                // An equal version and an older manifest version both land here, because isNewer
                // is strict.
                if (!isNewer(latest, currentVersion)) {
                    if (onUpToDate != null) onUpToDate.run();
                    return;
                }
                boolean paid = "paid".equalsIgnoreCase(field(obj, "type"));
                String url = field(obj, "url");
                if (url == null || url.isEmpty()) url = "https://updates.example/";
                if (onNewer != null) onNewer.updateAvailable(productName, currentVersion, latest, paid, url);
            } catch (Throwable ex) {
                // Catches Throwable, so an Error raised while fetching or parsing also ends up
                // here rather than killing the thread silently.
                if (onError != null) onError.run();
            }
        }, "update-check-manual-" + productKey);
        t.setDaemon(true);
        t.start();
    }

    // --- Version comparison -----------------------------------------------

    /** True iff {@code latest} is a strictly higher version than {@code current}.
     *  Segment-by-segment with zero-extension, so "14.9.9" correctly precedes
     *  "14.35.0" (the latter's {@code 35} is greater than the former's {@code 9}). */
    public static boolean isNewer(String latest, String current) {
        // A null version parses to an empty array and compares like all zeros.
        int[] a = parts(latest), b = parts(current);
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // A shorter version is padded with zeros, so "14.35" equals "14.35.0" and neither is
            // newer.
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** Splits a version string on any non-digit run and parses each piece as an int.
     *  Tolerates an optional alpha suffix on a segment ("14.35.1a") by taking digits only. */
    private static int[] parts(String v) {
        if (v == null) return new int[0];
        List<Integer> out = new ArrayList<>();
        // Any run of non-digits separates segments, so "14.35.1a" gives [14, 35, 1] and "v14-35"
        // gives [14, 35].
        for (String p : v.trim().split("[^0-9]+")) {
            if (p.isEmpty()) continue;
            // A digit run too large for an int is dropped, and the segments after it move up one
            // position.
            try { out.add(Integer.parseInt(p)); } catch (NumberFormatException ignored) {}
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    // --- Lightweight JSON field extraction (no external JSON library) -----

    /** Extracts the object body for {@code "key": { ... }} found after a top-level
     *  {@code "products"} key. Brace-matched so nested objects don't throw it off.
     *  Returns null if not found. */
    public static String extractObject(String json, String key) {
        if (json == null) return null;
        int p = json.indexOf("\"products\"");
        if (p < 0) return null;
        // The key is searched only after the first "products" occurrence, and the first match
        // wins.
        int k = json.indexOf("\"" + key + "\"", p);
        if (k < 0) return null;
        int brace = json.indexOf('{', k);
        if (brace < 0) return null;
        int depth = 0;
        // Counts nesting depth from the first brace after the key. The returned body includes both
        // outer braces, and an unbalanced object returns null.
        for (int i = brace; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') { if (--depth == 0) return json.substring(brace, i + 1); }
        }
        return null;
    }

    /** Pulls {@code "field": "value"} (simple string values only) out of a flat object body. */
    public static String field(String obj, String name) {
        if (obj == null) return null;
        java.util.regex.Matcher m =
            java.util.regex.Pattern.compile("\"" + java.util.regex.Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(obj);
        return m.find() ? m.group(1) : null;
    }

    // --- HTTP helper ------------------------------------------------------

    /** Fetches the manifest with a short timeout; throws IOException on any network issue
     *  (HTTP errors, DNS, timeout). */
    private static String httpGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 4000 ms and applies separately, so connect and every read can each wait
        // that long.
        c.setConnectTimeout(4000);
        c.setReadTimeout(4000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "La2ToolsUpdateCheck");
        // getInputStream throws IOException for HTTP error statuses, which reaches the callers'
        // catch blocks.
        try (java.io.InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after the streams close, whether reading succeeded or failed.
            c.disconnect();
        }
    }

    // --- Internationalization ---------------------------------------------
    //
    // Falls back to English for any language without a dedicated entry.
    // Placeholders {0} (product), {1} (latest), {2} (current) are substituted by
    // callers via {@link #fmt}.

    /** UI strings for one language. Placeholders are left unformatted; callers fill
     *  them in with {@link #fmt(String, String...)}. */
    public static final class Texts {
        /** Alert title for a newer version found. */
        public final String title;
        /** One line describing the available update. Placeholders: 0=product, 1=latest, 2=current. */
        public final String available;
        /** Body for a free (directly downloadable) product. */
        public final String downloadBody;
        /** Body for a paid product (not freely downloadable). */
        public final String paidBody;
        /** Button labels: download, contact support, later. */
        public final String btnDownload, btnSupport, btnLater;
        /** Manual check: shown when the running version is already the newest in the manifest. Placeholder {0}=current. */
        public final String upToDate;
        /** Manual check: shown when the manifest couldn't be fetched/parsed at all. */
        public final String checkFailed;

        /**
         * Package-private, so language entries are only created inside this package.
         */
        Texts(String title, String available, String downloadBody, String paidBody,
              String btnDownload, String btnSupport, String btnLater, String upToDate, String checkFailed) {
            this.title = title; this.available = available; this.downloadBody = downloadBody;
            this.paidBody = paidBody; this.btnDownload = btnDownload; this.btnSupport = btnSupport;
            this.btnLater = btnLater; this.upToDate = upToDate; this.checkFailed = checkFailed;
        }
    }

    /**
     * Filled once in the static initializer and never modified afterwards. Keys must be lowercase
     * because texts(String) lowercases the code before lookup.
     */
    private static final Map<String, Texts> I18N = new HashMap<>();
    static {
        I18N.put("en", new Texts(
            "Update available",
            "{0} {1} is available.\nYou are using {2}.",
            "Open the site to download the new version.",
            "Please contact support on the site to receive the update.",
            "Download", "Contact support", "Later",
            "You have the latest version ({0}).",
            "Could not check for updates."));
        I18N.put("ru", new Texts(
            "Доступно обновление",
            "Доступна версия {1} для {0}.\nУ вас {2}.",
            "Откройте сайт, чтобы скачать новую версию.",
            "Свяжитесь с поддержкой на сайте, чтобы получить обновление.",
            "Скачать", "Связаться с поддержкой", "Позже",
            "У вас последняя версия ({0}).",
            "Не удалось проверить обновления."));
        I18N.put("uk", new Texts(
            "Доступне оновлення",
            "Доступна версія {1} для {0}.\nУ вас {2}.",
            "Відкрийте сайт, щоб завантажити нову версію.",
            "Зв’яжіться з підтримкою на сайті, щоб отримати оновлення.",
            "Завантажити", "Зв’язатися з підтримкою", "Пізніше",
            "У вас найновіша версія ({0}).",
            "Не вдалося перевірити оновлення."));
        I18N.put("zh", new Texts(
            "有可用更新",
            "{0} {1} 可用。\n您当前使用 {2}。",
            "打开网站下载新版本。",
            "请在网站上联系支持以获取更新。",
            "下载", "联系支持", "稍后",
            "您已是最新版本 ({0})。",
            "无法检查更新。"));
        I18N.put("es", new Texts(
            "Actualización disponible",
            "{0} {1} está disponible.\nEstás usando {2}.",
            "Abre el sitio para descargar la nueva versión.",
            "Contacta con soporte en el sitio para recibir la actualización.",
            "Descargar", "Contactar soporte", "Más tarde",
            "Tienes la última versión ({0}).",
            "No se pudo comprobar si hay actualizaciones."));
        I18N.put("pt", new Texts(
            "Atualização disponível",
            "{0} {1} está disponível.\nVocê está usando {2}.",
            "Abra o site para baixar a nova versão.",
            "Entre em contato com o suporte no site para receber a atualização.",
            "Baixar", "Contatar suporte", "Mais tarde",
            "Você tem a versão mais recente ({0}).",
            "Não foi possível verificar atualizações."));
    }

    /** Texts for the current JVM locale, English fallback. */
    public static Texts texts() { return texts(java.util.Locale.getDefault().getLanguage()); }

    /** Texts for a specific language code ("ru", "en", ...), English fallback. */
    public static Texts texts(String lang) {
        // Lowercases the code, so "RU" finds "ru". A null or unknown code falls back to "en".
        Texts t = lang == null ? null : I18N.get(lang.toLowerCase());
        return t != null ? t : I18N.get("en");
    }

    /** Fills {@code {0}}/{@code {1}}/{@code {2}} placeholders in a Texts field. */
    public static String fmt(String template, String... args) {
        String s = template;
        // Replaces the literal "{i}" text and maps a null argument to "". Placeholders without an
        // argument stay as they are, so fmt("{0} {1}", "A") gives "A {1}".
        for (int i = 0; i < args.length; i++) s = s.replace("{" + i + "}", args[i] == null ? "" : args[i]);
        return s;
    }
}
