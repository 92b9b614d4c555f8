/*
 * Launches MainActivity under Robolectric, fetches the page its WebView loaded through the web
 * client, and finishes the load. It then prints the activity's component, the address, the MIME
 * type, the length and the title. It asserts nothing, so it fails only if a step throws.
 */
package app.velsarex.studyplanner;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test: the README's start command. Robolectric launches MainActivity as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = App.launch();
        WebView web = App.web(a);
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, App.request(url));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The title comes from a regex over the whole page. A page without a title element leaves
        // the string unchanged, so the full HTML would be printed instead.
        System.out.println("Velsarex started: " + a.getComponentName().flattenToShortString()
                + " shows " + url + " (" + page.getMimeType() + ", " + html.length() + " characters, title "
                + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + ")");
    }
}
