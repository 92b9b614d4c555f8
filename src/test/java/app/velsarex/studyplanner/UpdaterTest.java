/*
 * Runs the self-update flow against a local HttpServer that plays the app's origin. serve points
 * BuildFlags.TEST_ORIGIN at that server and clears Updater's static field one. It serves a valid
 * feed and APK, and gives the installed package and the cached download the same signing key and
 * version code 2, with install permission granted; each test then changes one of these. The
 * Session shadow captures the bytes streamed into the installer and its status receiver, which
 * report uses to answer as the installer would. Check and download work runs off the main thread,
 * so the helpers poll the state returned by checkUpdate while idling the looper.
 */
package app.velsarex.studyplanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: the app updates itself from a feed on its origin, here a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.velsarex.studyplanner.BuildFlags", shadows = UpdaterTest.Session.class)
public class UpdaterTest {
    /** Plays Android's installer session: keeps what is written and whom to report to. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * These are static because Robolectric creates the shadow instance itself. serve resets
         * report before each test, but written is only replaced on the next openWrite.
         */
        static ByteArrayOutputStream written;
        static IntentSender report;
        @Implementation protected OutputStream openWrite(String name, long offset, long length) {
            return written = new ByteArrayOutputStream();
        }
        @Implementation protected void commit(IntentSender statusReceiver) { report = statusReceiver; }
    }

    private static final String PKG = "app.velsarex.studyplanner";
    /**
     * Filled from a fixed seed in serve, so the bytes and their SHA-256 are the same on every run.
     */
    private final byte[] apk = new byte[200_000];
    /**
     * These tables are keyed by request path: the body to serve, the redirect target and the
     * request count. They are concurrent maps because the server thread reads and counts while the
     * test thread writes.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> moved = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String origin;
    private ActivityController<MainActivity> app;

    @Before public void serve() throws Exception {
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, which is read back to build the origin.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().toString();
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            if (moved.containsKey(path)) x.getResponseHeaders().set("Location", moved.get(path));
            // A redirect wins over a body. A path with no body answers 404 with length -1, which
            // means no body follows.
            x.sendResponseHeaders(moved.containsKey(path) ? 302 : body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        ReflectionHelpers.setStaticField(BuildFlags.class, "TEST_ORIGIN", origin);
        ReflectionHelpers.setStaticField(Updater.class, "one", null);
        Session.report = null;
        bodies.put("/downloads/v.apk", apk);
        feed(Map.of());
        Signature key = new Signature(new byte[] {1, 2, 3});
        // The installed package and the cached APK are both signed with this key, which the
        // signature check compares.
        shadowOf(pm()).getInternalMutablePackageInfo(PKG).signingInfo = signedBy(key);
        archive(PKG, 2, key);
        shadowOf(pm()).setCanRequestPackageInstalls(true);
        app = App.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @After public void stop() { server.stop(0); }

    private PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    private static SigningInfo signedBy(Signature s) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {s});
        return info;
    }

    private void archive(String pkg, long code, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(code);
        info.signingInfo = signedBy(key);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        shadowOf(pm()).setPackageArchiveInfo(new File(cache, "updates/Velsarex-1.1.0.apk").getPath(), info);
    }

    /** Serves a feed offering version 1.1.0 (code 2) of the APK, with some fields replaced. */
    private void feed(Map<String, Object> change) throws Exception {
        // versionCode 2 with minVersionCode 2 is what marks the update as required in
        // wholePathFromOfferToInstalled. The hash is the hex SHA-256 of the APK being served.
        Map<String, Object> f = new HashMap<>(Map.of("versionName", "1.1.0", "versionCode", 2, "url", origin + "/downloads/v.apk",
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
                "size", apk.length, "notes", "Faster maps", "minVersionCode", 2));
        f.putAll(change);
        bodies.put("/updates/android.json", new JSONObject(f).toString().getBytes());
    }

    private MainActivity a() { return app.get(); }

    /** A forced check as the page's button makes it, answered once the server has. */
    private JSONObject check() throws Exception {
        // Zeroing lastForced lets every forced check past the spacing rule that
        // forcedChecksAreSpacedFifteenSecondsApart tests.
        ReflectionHelpers.setField(Updater.get(a()), "lastForced", 0L);
        App.call(a(), "checkUpdate", true);
        return await("checking", false);
    }

    /** Waits, idling the main thread, until the state is (or with is=false, is no longer) the one named. */
    private JSONObject await(String state, boolean is) throws Exception {
        JSONObject s = null;
        // Up to 500 rounds of 20 ms, about ten seconds, before failing with the last state seen.
        for (int i = 0; i < 500; i++) {
            App.idle();
            s = new JSONObject((String) App.call(a(), "checkUpdate", false));
            if (s.getString("state").equals(state) == is) return s;
            Thread.sleep(20);
        }
        throw new AssertionError("waiting for " + state + ": " + s);
    }

    /** The installer's status receiver, once the io thread has committed the session. */
    private static IntentSender committed() throws Exception {
        // Polls for about five seconds at most and may return null, in which case the sendIntent
        // in report fails.
        for (int i = 0; Session.report == null && i < 500; i++) Thread.sleep(10);
        return Session.report;
    }

    private void report(int status, Intent extra) throws Exception {
        Intent i = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (extra != null) i.putExtra(Intent.EXTRA_INTENT, extra);
        // sendIntent delivers the filled-in status intent to whatever the app registered at
        // commit, as the installer does.
        committed().sendIntent(a(), 0, i, null, null);
        App.idle();
    }

    private void update() {
        // startUpdate acts only when given the activity's private updKey; with the wrong key the
        // state stays at available.
        App.call(a(), "startUpdate", (String) ReflectionHelpers.getField(a(), "updKey"));
    }

    @Test public void wholePathFromOfferToInstalled() throws Exception {
        JSONObject s = check();
        assertEquals("available", s.getString("state"));
        JSONObject latest = s.getJSONObject("latest");
        assertEquals("1.1.0", latest.getString("version"));
        assertEquals("Faster maps", latest.getString("notes"));
        assertEquals(apk.length, latest.getLong("size"));
        assertTrue(latest.getBoolean("required"));
        assertTrue(App.lastScript(a()).startsWith("window.__zxApkUpdate&&window.__zxApkUpdate({\"state\":\"available\""));

        App.call(a(), "startUpdate", "not the key");
        assertEquals("available", await("available", true).getString("state"));
        update();
        await("installing", true);
        committed();
        assertArrayEquals(apk, Session.written.toByteArray());
        report(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("current", await("current", true).getString("state"));
        assertTrue(App.lastScript(a()).contains("\"state\":\"current\""));
        // A successful install removes the cached feed from the updater preferences.
        assertFalse(a().getSharedPreferences("updater", 0).contains("feed"));
    }

    @Test public void feedsThatDoNotValidateOfferNothing() throws Exception {
        // Each change on its own must fail the check: another host, another path, a query string,
        // a two-part version name, a short hash, and a size of 0.
        for (Map<String, Object> change : List.<Map<String, Object>>of(Map.of("url", "http://localhost:1/downloads/v.apk"),
                Map.of("url", origin + "/downloads/x/v.apk"), Map.of("url", origin + "/downloads/v.apk?x=1"),
                Map.of("versionName", "1.1"), Map.of("sha256", "abc"), Map.of("size", 0))) {
            feed(change);
            JSONObject s = check();
            assertTrue(change.toString(), s.getBoolean("checkFailed"));
            assertFalse(change.toString(), s.has("latest"));
        }
        // A feed that is no newer than the installed version is not an error; the state reports
        // current.
        feed(Map.of("versionCode", 1));
        assertEquals("current", check().getString("state"));
    }

    @Test public void redirectsStayOnTheOrigin() throws Exception {
        bodies.put("/feed2.json", bodies.remove("/updates/android.json"));
        moved.put("/updates/android.json", "/feed2.json");
        assertEquals("available", check().getString("state"));
        // The same server reached under the localhost name counts as another origin, so following
        // this redirect fails the check.
        moved.put("/updates/android.json", "http://localhost:" + server.getAddress().getPort() + "/feed2.json");
        assertTrue(check().getBoolean("checkFailed"));
    }

    @Test public void downloadsThatFailTheirChecksAreNotInstalled() throws Exception {
        // The hash is well formed but does not match the APK. The failed download is deleted,
        // which leaves the updates directory empty.
        feed(Map.of("sha256", "ab".repeat(32)));
        check();
        update();
        JSONObject s = await("failed", true);
        assertTrue(s.getString("error").startsWith("The download didn't match the published update (its SHA-256 is different)"));
        assertEquals(0, new File(a().getCacheDir(), "updates").list().length);

        feed(Map.of());
        check();
        // Each entry replaces the archive info for the downloaded file with one fault: another
        // package name, version code 3 instead of the promised 2, or a different signing key. Each
        // fault must fail with its own message.
        Map<String, Object[]> vets = Map.of("The download is a different app, so it wasn't installed.", new Object[] {"other.app", 2L, new byte[] {1, 2, 3}},
                "The download isn't the version the update promised, so it wasn't installed.", new Object[] {PKG, 3L, new byte[] {1, 2, 3}},
                "The download isn't signed with Velsarex's key, so it wasn't installed.", new Object[] {PKG, 2L, new byte[] {9}});
        for (Map.Entry<String, Object[]> v : vets.entrySet()) {
            archive((String) v.getValue()[0], (Long) v.getValue()[1], new Signature((byte[]) v.getValue()[2]));
            update();
            assertEquals(v.getKey(), await("failed", true).getString("error"));
        }
    }

    @Test public void installWaitsForPermissionThenTheInstallersAnswers() throws Exception {
        shadowOf(pm()).setCanRequestPackageInstalls(false);
        check();
        update();
        await("permission", true);
        shadowOf(pm()).setCanRequestPackageInstalls(true);
        // Returning to the activity rechecks the permission and carries on to installing. The hit
        // count shows the APK was not fetched a second time.
        app.pause().resume();
        await("installing", true);
        assertEquals(1, (int) hits.get("/downloads/v.apk"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action makes the app start the installer's confirmation intent. An abort
        // after that returns to available with a note.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(a()).getNextStartedActivity().getAction());
        report(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        JSONObject s = await("available", true);
        assertEquals("Cancelled. Tap Update when you're ready.", s.getString("note"));
    }

    @Test public void forcedChecksAreSpacedFifteenSecondsApart() throws Exception {
        check();
        // Two forced checks right after a finished one fall inside the fifteen-second spacing and
        // do not reach the server, so the feed is fetched only once.
        App.call(a(), "checkUpdate", true);
        App.call(a(), "checkUpdate", true);
        await("checking", false);
        assertEquals(1, (int) hits.get("/updates/android.json"));
    }
}
