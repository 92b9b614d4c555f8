/*
 * Starts MainActivity under Robolectric and reaches into it the way the page and the system would.
 * start and launch build the activity through setup, and web reads its private WebView. call finds
 * a method on the object registered as VelsarexAndroid, invokes it reflectively, then idles the
 * main looper so work the method posted has run before the test checks anything. lastScript and
 * request let tests read what was sent to the page and feed navigation requests to its clients.
 */
package app.velsarex.studyplanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: starts MainActivity as the system does and calls its bridge as the page does. */
final class App {
    /** The address MainActivity loads the page from. */
    static final String START = "https://appassets.androidplatform.net/index.html";

    private App() {}

    static ActivityController<MainActivity> start(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    static WebView web(MainActivity a) { return ReflectionHelpers.getField(a, "web"); }

    /** Calls a method of the bridge object the page sees as VelsarexAndroid. */
    static Object call(MainActivity a, String name, Object... args) {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("VelsarexAndroid");
        try {
            for (Method m : bridge.getClass().getDeclaredMethods()) {
                // Methods are matched by name and argument count only, so the first declared
                // method with that many parameters is the one called.
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                m.setAccessible(true);
                Object r = m.invoke(bridge, args);
                idle();
                return r;
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no bridge method " + name);
    }

    static String lastScript(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * A main-frame GET with a user gesture and no headers, which is enough for the web client's
     * address checks.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
