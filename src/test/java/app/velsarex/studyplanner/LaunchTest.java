/*
 * Checks the launcher start from end to end. MainActivity loads the start address, and its web
 * client serves index.html from the app with a no-cache header while refusing other paths. The
 * first frame is held back until the page calls ready through the bridge; onPageFinished only
 * injects a script asking the page to do so.
 */
package app.velsarex.studyplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher starts MainActivity, which serves and shows the planner page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherStartServesThePageAndHoldsDrawingUntilReady() throws Exception {
        MainActivity a = App.launch();
        WebView web = App.web(a);
        assertEquals(App.START, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, App.request(App.START));
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("id=\"view-today\""));
        // A missing file and a path that climbs with .. both get a 404 response instead of null,
        // which would let the WebView fetch the address itself.
        assertEquals(404, client.shouldInterceptRequest(web, App.request("https://appassets.androidplatform.net/nope.js")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, App.request("https://appassets.androidplatform.net/a/../index.html")).getStatusCode());

        View root = (View) web.getParent();
        // dispatchOnPreDraw returns true while a pre-draw listener cancels drawing; after ready it
        // returns false and the frame may draw.
        assertTrue("drawing held", root.getViewTreeObserver().dispatchOnPreDraw());
        client.onPageFinished(web, App.START);
        assertTrue(App.lastScript(a).contains("VelsarexAndroid.ready()"));
        App.call(a, "ready");
        assertFalse(root.getViewTreeObserver().dispatchOnPreDraw());
    }
}
