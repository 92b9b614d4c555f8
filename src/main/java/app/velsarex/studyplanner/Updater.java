/*
 * Checks a JSON update feed on one origin, downloads the APK it offers, verifies it, and hands it
 * to Android's PackageInstaller, reporting each step to the screen as a JSON status string. One
 * shared instance holds a state string that moves through idle, checking, available, current,
 * downloading, verifying, permission, installing and failed; transitions are made under the
 * instance lock and then pushed to the attached activity's listener on the main thread. Network
 * and file work run one task at a time on a single io thread, while dialogs and activity launches
 * go through the main-thread handler. The accepted offer, the last check time and the permission
 * request time are kept in SharedPreferences, so a restart can come back in the available state.
 * An install finishes later, when the session's status broadcast is passed to installer(Intent).
 */
package app.velsarex.studyplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Keeps the app itself current.
 *
 * <p>The update feed is read from the followed origin, and the APK it points to must
 * sit on that same origin under {@code /downloads/}. Redirects are followed by hand
 * and never off that origin.</p>
 *
 * <p>Before the installer is handed a file, its size and SHA-256 must match the feed,
 * it must be this app's package with the promised, newer version code, and its
 * signing certificates must equal those of the installed copy.</p>
 */
final class Updater {

    /** Action of the install-status broadcast. */
    private static final String ACTION = "app.velsarex.studyplanner.UPDATE_STATUS";
    static final String HOST = "updates.example";
    /** The largest APK this will download, whatever the file claims. */
    private static final long MAX_APK = 64L * 1024 * 1024;
    /** Check twice a day. */
    private static final long EVERY = 12 * 60 * 60 * 1000L;
    /** Shortest gap between two forced checks. */
    private static final long FORCED_GAP = 15_000;

    /**
     * The single instance, created lazily by get() under the class lock.
     */
    private static Updater one;
    /**
     * The application context, so the long-lived singleton does not hold on to an activity.
     */
    private final Context appContext;
    /** The origin this instance follows. */
    private final String base;
    /** The update file beneath it. */
    private final String feed;
    /** What is installed. */
    private final String installedName;
    /**
     * Stays 0 if the package lookup fails, in which case any positive version code from the feed
     * counts as newer.
     */
    private final long installedCode;

    /**
     * One worker thread, so fetch, download and install run strictly one after another in the
     * order they were submitted and cannot overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts listener callbacks, dialogs and start() onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Receives status JSON strings on the main thread; set by attach and cleared by detach.
     */
    private Consumer<String> listener;
    private Activity activity;
    /** Whether the activity is on screen. */
    private boolean foreground;

    /**
     * Read and written only under the instance lock; check() and start() use it to refuse new work
     * while a step is in progress.
     */
    private String state = "idle";
    /**
     * lastForced throttles forced checks; lastPush lets non-forced pushes through at most once
     * every 200 ms.
     */
    private long lastForced, lastPush;
    /**
     * Wall-clock time of the last check started, persisted so the twelve-hour schedule survives
     * restarts.
     */
    private long checkedAt;
    /**
     * True when the last fetch produced no valid feed, whether from a network error or a rejected
     * feed.
     */
    private boolean checkFailed;

    /**
     * The validated offer, kept only while its version code is above the installed one; null means
     * nothing to offer.
     */
    private JSONObject latest;
    /**
     * error explains a failure and is cleared when a new download starts; note is a neutral
     * message for the settings page.
     */
    private String error, note;

    /**
     * Bytes received and bytes expected for the current download; total comes from the feed's
     * size.
     */
    private long done, total;
    /** The downloaded file and the update it belongs to, kept across the permission detour. */
    private File ready;
    /**
     * The offer whose size, hash and signature checks the file in ready passed.
     */
    private JSONObject readyFor;
    /**
     * Set only once the confirmation screen was actually started, so resumed() can launch it if it
     * could not be shown earlier.
     */
    private boolean confirmShown;
    /**
     * When the person was sent to the install-permission setting; 0 means no pending request.
     * Persisted across restarts.
     */
    private long askedAt;
    /**
     * The user-action intent PackageInstaller sent back, held until it can be shown in the
     * foreground.
     */
    private Intent confirm;

    /**
     * Hands out the same instance to every caller, built from the application context on the first
     * call.
     */
    static synchronized Updater get(Context context) {
        if (one == null) one = new Updater(context.getApplicationContext());
        return one;
    }

    /**
     * The origin to follow: {@link BuildFlags#TEST_ORIGIN} in debuggable builds when it
     * is set, otherwise the production site.
     */
    private static String origin(Context context) {
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (BuildFlags.TEST_ORIGIN != null && debug) return BuildFlags.TEST_ORIGIN;
        return "https://" + HOST;
    }

    /**
     * Reads the installed version, restores saved timings, and revalidates the saved feed through
     * parse so a stored offer must pass the same rules as a fresh one.
     */
    private Updater(Context context) {
        appContext = context;
        base = origin(context);
        feed = base + "/updates/android.json";
        String name = "?";
        long code = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = pi.versionName;
            code = versionCode(pi);
        } catch (PackageManager.NameNotFoundException ignored) { }
        installedName = name;
        installedCode = code;

        SharedPreferences p = prefs();
        checkedAt = p.getLong("checkedAt", 0);
        askedAt = p.getLong("askedAt", 0);
        try {
            JSONObject offer = parse(new JSONObject(p.getString("feed", "")));
            // A saved offer that is not newer than what is installed is dropped, so after an
            // update succeeds the old offer does not come back.
            if (offer.optLong("versionCode") > installedCode) latest = offer;
        } catch (Exception ignored) { }
        if (latest != null) state = "available";
        // Runs after latest is settled, so only the finished APK of the offer still on hand
        // survives in the cache.
        tidy();
    }

    private SharedPreferences prefs() { return appContext.getSharedPreferences("updater", Context.MODE_PRIVATE); }

    /** Bind to the activity so downloads and dialogs can speak to it. */
    synchronized void attach(Activity a, Consumer<String> sink) { activity = a; listener = sink; }
    /**
     * Clears only when the same activity detaches, so a new activity attached before the old one
     * detaches stays bound.
     */
    synchronized void detach(Activity a) { if (activity == a) { activity = null; listener = null; } }

    /**
     * Called when the activity comes to the foreground; picks up either a pending install
     * confirmation or an install that was waiting for the permission.
     */
    void resumed() {
        final File f; final JSONObject of;
        synchronized (this) {
            foreground = true;
            // A confirmation that arrived while the app was in the background is shown now.
            if ("installing".equals(state) && confirm != null && !confirmShown) { showConfirm(); return; }
            // back from the install-permission screen with the permission now granted
            if (!"permission".equals(state) || ready == null || !allowed()) return;
            f = ready; of = readyFor;
            // Moves to verifying inside the lock so a second resume or a start() at the same
            // moment sees a busy state and does not queue another install.
            state = "verifying"; forgetAsk();
        }
        // Pushed and queued outside the lock so the listener and the io thread are not waited on
        // while holding it.
        push(true);
        io.execute(() -> install(f, of));
    }
    synchronized void paused() { foreground = false; }

    // ---- what the settings page sees -------------------------------------------------------------

    /**
     * Starts a check when one is due, or on {@code force} when the last forced one is
     * old enough, and returns the current status as JSON without waiting for it.
     */
    synchronized String check(boolean force) {
        long now = System.currentTimeMillis();
        // While any step is under way no check is started, so a fetch cannot replace latest during
        // a download or install.
        boolean busy = state.equals("checking") || state.equals("downloading") || state.equals("verifying")
            || state.equals("installing");
        // a forced check at most once per FORCED_GAP; otherwise twice a day, or when the clock went back
        boolean due = force ? now - lastForced >= FORCED_GAP
            : now - checkedAt >= EVERY || now < checkedAt;
        if (!busy && due) {
            if (force) lastForced = now;
            checkedAt = now;
            // Saved before the request goes out, so a failing feed is still retried only on the
            // twelve-hour schedule.
            prefs().edit().putLong("checkedAt", now).apply();
            state = "checking";
            io.execute(() -> fetch(force));
        }
        // back from the permission screen soon after asking: carry on with the update
        if ("available".equals(state) && askedAt > 0 && now - askedAt < 15 * 60_000L && allowed() && latest != null) {
            forgetAsk();
            note = "Carrying on with the update…";
            // start() runs on the main thread after this call returns, since it may show a dialog.
            main.post(this::start);
        }
        return status().toString();
    }

    /**
     * Builds a snapshot of everything the settings page shows; fields that do not apply are left
     * out.
     */
    private synchronized JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            o.put("installed", installedName);
            o.put("installedCode", installedCode);
            o.put("checkedAt", checkedAt);
            o.put("checkFailed", checkFailed);
            if (latest != null) {
                JSONObject from = new JSONObject();
                from.put("version", latest.optString("versionName"));
                from.put("code", latest.optLong("versionCode"));
                from.put("notes", latest.optString("notes", ""));
                from.put("size", latest.optLong("size"));
                // the update file can mark itself required
                from.put("required", installedCode < latest.optLong("minVersionCode", 0));
                o.put("latest", from);
            }
            // Progress fields appear only once a download has begun.
            if (done > 0 || total > 0) { o.put("done", done); o.put("total", total); }
            if (error != null) o.put("error", error);
            if (note != null) o.put("note", note);
        } catch (Exception ignored) { }
        return o;
    }

    /**
     * Takes the snapshot under the lock and delivers it later on the main thread; a non-forced
     * push within 200 ms of the last one is dropped, and the forced push that ends each step
     * carries the final numbers.
     */
    private void push(boolean force) {
        Consumer<String> sink; String json;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (!force && now - lastPush < 200) return;
            lastPush = now;
            sink = listener;
            json = status().toString();
        }
        if (sink != null) main.post(() -> sink.accept(json));
    }

    // ---- fetching --------------------------------------------------------------------------------

    /** Go and read the feed. Runs on the io thread. */
    private void fetch(boolean force) {
        JSONObject parsed;
        try {
            // The feed goes through the same origin-checked redirect handling as the APK, without
            // the APK path rule.
            HttpURLConnection c = open(feed, false);
            try (InputStream in = c.getInputStream()) {
                // A feed larger than 64 KiB is rejected, which lands in the failed-check branch
                // below.
                byte[] body = readUpTo(in, 64 * 1024);
                parsed = parse(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } finally { c.disconnect(); }
        } catch (Exception network) {
            // offline or a feed that doesn't validate: no answer
            parsed = null;
        }
        synchronized (this) {
            checkFailed = parsed == null;
            if (parsed != null) {
                if (parsed.optLong("versionCode") > installedCode) {
                    // Counts as a new offer when either the version code or the hash differs; a
                    // repeated identical offer keeps ready, error and note.
                    boolean changed = latest == null
                        || latest.optLong("versionCode") != parsed.optLong("versionCode")
                        || !latest.optString("sha256").equals(parsed.optString("sha256"));
                    latest = parsed;
                    // a different update supersedes whatever was half-fetched for the last one
                    if (changed) { error = null; note = null; ready = null; readyFor = null; }
                    // Only a validated, newer offer is persisted; the constructor re-parses it
                    // anyway.
                    prefs().edit().putString("feed", parsed.toString()).apply();
                } else {
                    // The feed is reachable but offers nothing newer, so any saved offer is
                    // cleared.
                    latest = null;
                    prefs().edit().remove("feed").apply();
                }
            }
            // A failed fetch keeps a previously known offer: with latest set the state stays
            // available, otherwise it becomes idle rather than current.
            state = latest != null ? "available" : parsed != null ? "current" : "idle";
            // A failed forced check removes any earlier note so a stale message does not sit
            // beside the failure flag.
            if (force && parsed == null) note = null;
        }
        // Called outside the lock; tidy takes it itself only to read latest.
        tidy();
        push(true);
    }

    /** Validate the feed: nothing offered that points anywhere but the followed origin. */
    private JSONObject parse(JSONObject j) throws Exception {
        // Throws on any missing or out-of-range field and returns a fresh object carrying only the
        // checked fields, so nothing else from the feed is kept. Example: "1.12.3" passes, "1.2"
        // and "v1.2.3" do not.
        String v = j.getString("versionName");
        if (!v.matches("\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}")) throw new IOException("versionName");
        long code = j.getLong("versionCode");
        if (code <= 0) throw new IOException("versionCode");
        String url = j.getString("url");
        if (!apkUrl(url)) throw new IOException("url not on updates.example");
        // Lower-cased first, so an upper-case hash in the feed passes and later matches the
        // lower-case hex produced by hex().
        String sha = j.getString("sha256").toLowerCase(Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) throw new IOException("sha256");
        long size = j.getLong("size");
        if (size <= 0 || size > MAX_APK) throw new IOException("size");
        String notes = j.optString("notes", "").trim();
        // Notes are cut to 600 characters rather than rejected.
        if (notes.length() > 600) notes = notes.substring(0, 600);
        JSONObject out = new JSONObject();
        out.put("versionName", v).put("versionCode", code).put("url", url)
            .put("sha256", sha).put("size", size).put("notes", notes);
        long min = j.optLong("minVersionCode", 0);
        // Only a positive minimum is kept, so status() treats a missing or non-positive value as
        // not required.
        if (min > 0) out.put("minVersionCode", min);
        return out;
    }

    /** Only a plain APK under /downloads/ on the followed origin, with no query or fragment. */
    private boolean apkUrl(String url) {
        try {
            URI u = new URI(url);
            if (!sameOrigin(u)) return false;
            if (u.getRawQuery() != null || u.getRawFragment() != null) return false;
            String path = u.getRawPath();
            return path != null && path.matches("/downloads/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception bad) { return false; }
    }

    /** Same scheme, host and port as the followed origin, and no userinfo. */
    private boolean sameOrigin(URI url) throws Exception {
        URI configured = new URI(base);
        int port = url.getPort() == -1 ? defaultPort(url.getScheme()) : url.getPort();
        int expected = configured.getPort() == -1
            ? defaultPort(configured.getScheme()) : configured.getPort();
        return configured.getScheme().equals(url.getScheme())
            && url.getRawUserInfo() == null
            && configured.getHost().equalsIgnoreCase(url.getHost())
            && port == expected;
    }

    /**
     * Any scheme other than http or https gets -1, which matches only another such URL with no
     * port.
     */
    private static int defaultPort(String scheme) {
        if ("https".equals(scheme)) return 443;
        if ("http".equals(scheme)) return 80;
        return -1;
    }

    /**
     * Connect to the followed origin. Redirects are followed by hand, at most four,
     * and never anywhere but that origin.
     */
    private HttpURLConnection open(String url, boolean apk) throws Exception {
        // Four requests in all, so a chain needing a fifth request throws "too many redirects".
        for (int hop = 0; hop < 4; hop++) {
            URI u = new URI(url);
            // The origin is checked on every hop, including each redirect target; the APK path
            // rule is applied to the first URL.
            if (!sameOrigin(u) || (apk && !apkUrl(url) && hop == 0))
                throw new IOException("refused " + u.getHost());
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Automatic redirects are off so each Location is vetted by the loop before it is
            // requested.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setUseCaches(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "Velsarex-Android/" + installedName);
            // Asks for the bytes unencoded, so the length header and the bytes read are those of
            // the APK file itself.
            if (apk) c.setRequestProperty("Accept-Encoding", "identity");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location"); c.disconnect();
                if (loc == null) throw new IOException("redirect without a Location");
                // A relative Location such as "/downloads/x.apk" is resolved against the current
                // URL and then checked on the next pass.
                url = u.resolve(loc).toString();
                continue;
            }
            // Any other non-200 reply, including 304, ends the attempt with the HTTP code as the
            // message.
            if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code); }
            return c;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Reads the whole stream into memory, throwing as soon as the running total would exceed max;
     * example, with max 65536 a body of 65537 bytes fails.
     */
    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > max) throw new IOException("too big");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- getting it -----------------------------------------------------------------------------

    /** What the Update button does. */
    void start() {
        // Decides what the Update button means in the current state: show a pending confirmation,
        // resume a parked install, report nothing new, or begin a download.
        JSONObject offer;
        synchronized (this) {
            // A tap while installing brings the confirmation screen back instead of starting
            // again.
            if (state.equals("installing")) { showConfirm(); return; }
            if (state.equals("downloading") || state.equals("verifying") || state.equals("checking")) return;
            if (latest == null) {
                // nothing newer is on offer
                error = null; note = "Velsarex is up to date."; state = "current";
                push(true);
                return;
            }
            // The file was already downloaded and checked before the permission detour, so it is
            // installed without downloading again once allowed.
            if ("permission".equals(state) && ready != null) {
                if (allowed()) {
                    final File f = ready; final JSONObject of = readyFor;
                    state = "verifying"; forgetAsk();
                    io.execute(() -> install(f, of));
                    push(true);
                } else askPermission();
                return;
            }
            offer = latest;
            // Any pending permission request is cleared because this is a new attempt.
            state = "downloading"; forgetAsk(); error = null;
            // start() is also called to carry on with a verified update after coming back from the
            // permission screen, which should read as continuing and not as starting again.
            if (!"Carrying on with the update…".equals(note)) note = null;
            // total is the size from the feed, not the server's header.
            done = 0; total = offer.optLong("size");
        }
        push(true);
        io.execute(() -> download(offer));
    }

    /**
     * Gets the file, checks it, parks it if the install permission is missing, and otherwise
     * installs it on this io thread; every failure goes through fail().
     */
    private void download(JSONObject offer) {
        try {
            File dir = new File(appContext.getCacheDir(), "updates"); dir.mkdirs();
            // File names follow versionName, which parse limited to digits and dots.
            String safe = "Velsarex-" + offer.optString("versionName") + ".apk";
            File target = new File(dir, safe);
            File part = new File(dir, safe + ".part");

            long size = offer.optLong("size");

            // a finished file already downloaded is re-checked rather than fetched again
            if (target.length() == size && offer.optString("sha256").equals(sha256(target))) {
                synchronized (this) { state = "verifying"; done = size; }
                push(true);
            } else {
                // Anything else under the final name is removed before a fresh download.
                target.delete();
                // Needs the APK size plus 8 MiB of headroom; example, a 30 MiB APK needs 38 MiB
                // free.
                if (dir.getUsableSpace() < size + 8L * 1024 * 1024) {
                    fail("There isn't enough free space on this phone for the update (" + mb(size) + " MB)."); return;
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection c = open(offer.getString("url"), true);
                long got = 0;
                try {
                    // An unknown length (-1) is accepted; a known length must equal the feed's
                    // size.
                    long want = c.getContentLengthLong();
                    if (want >= 0 && want != size) throw new IOException("the download is a different size from the one announced");
                    try (InputStream in = c.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            got += n;
                            // Stops as soon as more bytes arrive than announced instead of filling
                            // storage.
                            if (got > size) throw new IOException("the download is bigger than the one announced");
                            digest.update(buf, 0, n);
                            out.write(buf, 0, n);
                            // Progress is updated per chunk; push(false) throttles how often it
                            // reaches the screen.
                            synchronized (this) { done = got; }
                            push(false);
                        }
                        // A stream that ends short of the announced size is treated as a failed
                        // download.
                        if (got != size) throw new IOException("the download stopped early");
                    }
                } finally { c.disconnect(); }

                synchronized (this) { state = "verifying"; done = size; }
                push(true);
                // The hash was taken over the bytes as they were written, so the file is not read
                // a second time here.
                if (!hex(digest.digest()).equals(offer.optString("sha256"))) {
                    part.delete();
                    fail("The download didn't match the published update (its SHA-256 is different), so it wasn't installed. Try again later.");
                    return;
                }
                // The final name appears only after the hash matched, so a partial file is never
                // reused by the size-and-hash shortcut.
                if (!part.renameTo(target)) throw new IOException("couldn't keep the download");
            }

            // Package, version and signature are checked before anything is handed to the
            // installer.
            String fault = vet(target, offer.optLong("versionCode"));
            if (fault != null) { target.delete(); fail(fault); return; }

            boolean allow;
            synchronized (this) {
                // Kept so resumed() or start() can install the same file after the permission
                // screen.
                ready = target; readyFor = offer;
                allow = allowed();
                if (!allow) state = "permission";
            }
            // Without permission the state stays permission and the dialog is shown on the main
            // thread.
            if (!allow) { push(true); main.post(this::askPermission); return; }
            install(target, offer);
        } catch (Exception e) {
            // On any exception the partial file is deleted so the next try starts clean.
            new File(new File(appContext.getCacheDir(), "updates"),
                "Velsarex-" + offer.optString("versionName") + ".apk.part").delete();
            fail("The update couldn't be downloaded (" + reason(e) + "). Check your connection and try again.");
        }
    }

    /** Everything Android would refuse, just said first: package, version, and signature. */
    private String vet(File apk, long code) {
        // Returns null when the APK is this app's package, carries exactly the promised version
        // code, is newer than the installed one and has the same signing certificates; otherwise
        // returns the message to show.
        PackageManager pm = appContext.getPackageManager();
        try {
            Signature[] got, want;
            PackageInfo archive;
            // From API 28 the signers are read from signingInfo, falling back to the older
            // signatures field when the archive has none.
            if (Build.VERSION.SDK_INT >= 28) {
                archive = pm.getPackageArchiveInfo(apk.getPath(),
                    PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
                PackageInfo have = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                got = archive == null ? null : archive.signingInfo != null ? archive.signingInfo.getApkContentsSigners()
                    : archive.signatures;
                want = have.signingInfo == null ? null : have.signingInfo.getApkContentsSigners();
            } else {
                archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo have = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
                got = archive == null ? null : archive.signatures;
                want = have.signatures;
            }
            if (archive == null) return "The download isn't an Android app, so it wasn't installed.";
            if (!appContext.getPackageName().equals(archive.packageName))
                return "The download is a different app, so it wasn't installed.";
            if (versionCode(archive) != code)
                return "The download isn't the version the update promised, so it wasn't installed.";
            if (versionCode(archive) <= installedCode)
                return "The download isn't newer than this copy, so it wasn't installed.";
            // Certificates are compared as sets of SHA-256 fingerprints, so order does not matter;
            // a missing or empty list on either side fails.
            if (got != null && got.length != 0 && want != null && certs(got).equals(certs(want)))
                return null;
            return "The download isn't signed with Velsarex's key, so it wasn't installed.";
        } catch (Exception e) {
            return "The download couldn't be checked (" + reason(e) + "), so it wasn't installed.";
        }
    }

    /**
     * Turns each certificate into the hex SHA-256 of its bytes; duplicates collapse into one
     * entry.
     */
    private static Set<String> certs(Signature[] sigs) throws Exception {
        Set<String> out = new HashSet<>();
        for (Signature s : sigs) out.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
        return out;
    }

    /**
     * Re-checks the file, copies it into a PackageInstaller session while hashing it, and commits
     * with a broadcast that will report the outcome.
     */
    private void install(File source, JSONObject offer) {
        PackageInstaller.Session session = null;
        try {
            if (offer == null) throw new IOException("no update");
            // A missing file also drops ready, so the next start() downloads again.
            if (!source.isFile()) { synchronized (this) { ready = null; readyFor = null; }
                fail("The download was cleared from the phone's storage. Tap Try again to download it again."); return; }
            // Re-hashed here because the file may have sat in the cache during the permission
            // detour.
            if (!offer.optString("sha256").equals(sha256(source))) {
                source.delete();
                fail("The downloaded update changed on the phone, so it wasn't installed. Try again.");
                return;
            }
            // checked again, as the file may have changed since it was downloaded
            String fault = vet(source, offer.optLong("versionCode"));
            if (fault != null) { source.delete(); fail(fault); return; }

            PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session is tied to this app's package name.
            params.setAppPackageName(appContext.getPackageName());
            params.setSize(source.length());
            if (Build.VERSION.SDK_INT >= 26)
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            int id = installer.createSession(params);
            session = installer.openSession(id);

            // the digest is taken while it is copied over, so what Android is handed is what was checked
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Copying and hashing in one pass means the bytes written into the session are exactly
            // the bytes hashed.
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = session.openWrite("base.apk", 0, source.length())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) { digest.update(buf, 0, n); out.write(buf, 0, n); }
                // Flushes the session copy to storage before the hash is compared and the session
                // committed.
                session.fsync(out);
            }
            if (!hex(digest.digest()).equals(offer.optString("sha256"))) {
                session.abandon();
                fail("The update changed while it was being handed over, so it wasn't installed.");
                return;
            }

            // Explicit broadcast to UpdateStatus with this class's action.
            Intent status = new Intent(appContext, UpdateStatus.class).setAction(ACTION);
            // The installer adds its status extras to this intent, which on Android 12 and later
            // needs a mutable PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);

            // State is set before commit, so a status broadcast arriving immediately finds
            // installing.
            synchronized (this) {
                state = "installing"; ready = null; readyFor = null;
                note = null; confirm = null; confirmShown = false;
            }
            push(true);
            // The session id is used as the request code, giving each session its own
            // PendingIntent.
            PendingIntent back = PendingIntent.getBroadcast(appContext, id, status, flags);
            session.commit(back.getIntentSender());
            session.close();
        } catch (Exception e) {
            // Abandons a session that was opened but not committed, so it is not left behind.
            if (session != null) { try { session.abandon(); } catch (Exception ignore) { } }
            fail("Android couldn't start the install (" + reason(e) + ").");
        }
    }

    /** Where the status broadcast lands. */
    void installer(Intent intent) {
        // Handles the session's status broadcast; an intent with no status counts as a plain
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (ask == null) { fail("Android didn't show the install screen."); return; }
            synchronized (this) {
                // If the updater has since moved on, for example to failed, the confirmation is
                // not shown and its session is abandoned.
                if (!"installing".equals(state)) {
                    // no longer installing: abandon the session this confirmation belongs to
                    try {
                        appContext.getPackageManager().getPackageInstaller().abandonSession(
                            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
                    } catch (Exception ignored) { }
                    return;
                }
                // Stored before showing, so a confirmation that cannot be shown now is shown by
                // resumed() later.
                confirm = ask; confirmShown = false;
                showConfirm();
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // The offer is cleared in memory and in preferences, so a later constructor run does
            // not bring it back.
            synchronized (this) { state = "current"; latest = null; note = null; confirm = null; }
            prefs().edit().remove("feed").apply();
            push(true);
            return;
        }
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // the person said no to a question, which is not a problem to report
            synchronized (this) { state = latest != null ? "available" : "idle";
                error = null; note = "Cancelled. Tap Update when you're ready."; confirm = null;
                forgetAsk(); }
            push(true);
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String say;
        // Conflict and incompatible share one message; other failure codes fall through to the
        // general one.
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                say = "Android wouldn't install the update over this copy"
                    + (message == null ? "." : " (" + message + ").");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                say = "There isn't enough free space on this phone to install the update.";
                break;
            default:
                say = "The update didn't install" + (message == null ? "." : " (" + message + ").");
        }
        fail(say);
    }

    /**
     * Callers hold the instance lock. Launches the confirmation from the foreground activity, or
     * from the application context before Android 10; otherwise confirmShown stays false for
     * resumed().
     */
    private void showConfirm() {
        if (confirm == null) return;
        Activity a = activity;
        try {
            if (a != null && foreground && !a.isFinishing()) {
                a.startActivity(confirm);
            } else if (Build.VERSION.SDK_INT < 29) {
                // before Android 10 an activity can still be started from the background
                appContext.startActivity(new Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else return;
            confirmShown = true;
        } catch (Exception e) { fail("Android didn't show the install screen."); }
    }

    /**
     * Below API 26 there is no per-app install permission to ask for.
     */
    private boolean allowed() {
        return Build.VERSION.SDK_INT < 26 || appContext.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Called on the main thread; does nothing without a live activity, leaving the state at
     * permission until the next start() or resume.
     */
    private void askPermission() {
        Activity a; synchronized (this) { a = activity; }
        if (a == null || a.isFinishing()) return;
        new AlertDialog.Builder(a)
            .setTitle("Allow Velsarex to update itself")
            .setMessage("Android only installs an update from inside an app you allow, so on the next screen turn on "
                + "“Allow from this source” for Velsarex, then come back here.")
            .setPositiveButton("Open the setting", (d, w) -> {
                // The time recorded here is what check() compares against its 15-minute window.
                synchronized (this) { askedAt = System.currentTimeMillis(); }
                prefs().edit().putLong("askedAt", askedAt).apply();
                try {
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + appContext.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    fail("This phone has no setting for installing apps from Velsarex.");
                }
            })
            .setNegativeButton("Not now", null)
            .show();
    }

    /**
     * Every error path lands here: it sets the failed state, replaces any note and drops a pending
     * confirmation.
     */
    private void fail(String message) {
        synchronized (this) {
            state = "failed"; error = message; note = null; confirm = null;
        }
        push(true);
    }

    /**
     * Touches preferences only when there is something to clear.
     */
    private synchronized void forgetAsk() {
        if (askedAt == 0) return;
        askedAt = 0;
        prefs().edit().remove("askedAt").apply();
    }

    /** Deletes every cached file except the finished APK of the update on offer. */
    private void tidy() {
        // A missing cache directory gives listFiles null and nothing is done.
        File dir = new File(appContext.getCacheDir(), "updates");
        File[] all = dir.listFiles();
        if (all == null) return;
        String keep = null;
        synchronized (this) {
            if (latest != null) keep = "Velsarex-" + latest.optString("versionName") + ".apk";
        }
        // With no offer every file is deleted, including leftover .part files and older APKs.
        for (File f : all) if (keep == null || !f.getName().equals(keep)) f.delete();
    }

    /**
     * A missing file gives a string that cannot equal a validated 64-character hex hash.
     */
    private static String sha256(File file) throws Exception {
        if (!file.isFile()) return "";
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024]; int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        return hex(d.digest());
    }

    /**
     * Lower-case hex, two characters per byte; example, byte -1 becomes "ff".
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Uses the long version code from API 28 on, the int field before that.
     */
    private static long versionCode(PackageInfo p) {
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    /**
     * Example: 31457280 bytes gives "30.0"; Locale.UK keeps the decimal point a dot.
     */
    private static String mb(long b) { return String.format(Locale.UK, "%.1f", b / (1024.0 * 1024.0)); }

    /**
     * Timeouts and unknown hosts get fixed short phrases; other errors show their message, or the
     * class name when there is none.
     */
    private static String reason(Exception e) {
        String message = e.getMessage();
        if (e instanceof SocketTimeoutException) return "it timed out";
        if (e instanceof UnknownHostException) return "no connection";
        if (message != null && !message.isEmpty()) return message;
        return e.getClass().getSimpleName();
    }
}
