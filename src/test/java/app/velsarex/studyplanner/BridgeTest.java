/*
 * Exercises MainActivity's bridge methods and the intents, clients and dialogs through which the
 * system reaches it, with each test launching a fresh activity through App. Bridge calls go
 * through App.call, which idles the main looper afterwards. Results are read back from Robolectric
 * shadows: started activities, toasts, the last script evaluated in the WebView, the content
 * resolver and the text-to-speech shadow. Several tests depend on order, since a hand-off to the
 * page is held until onPageFinished and a second onPageFinished must not repeat it.
 */
package app.velsarex.studyplanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3, 4, 7, 9 to 14: the page's bridge calls and the system's ways into the app. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The app wraps its outgoing intents in a chooser; this pops the next started activity, checks
     * that it is a chooser and returns the intent it wraps, so a test fails if nothing was
     * started.
     */
    private static Intent chooserTarget(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- 2 storage

    @Test public void storageKeepsPageDataAcrossLaunchesWithoutSecrets() throws Exception {
        // Each key tests one storage rule: plain page data is kept, the cloud session key is not
        // persisted, apiKey is stripped from settings but not from other keys, and pinHash is
        // blanked inside each profile while the other profile fields stay.
        MainActivity a = App.launch();
        App.call(a, "storageSet", "g9web:plan", "[1]");
        App.call(a, "storageSet", "zx.cloudSession", "token");
        App.call(a, "storageSet", "g9web:settings", "{\"apiKey\":\"k\",\"theme\":\"dark\"}");
        App.call(a, "storageSet", "g9web:profiles", "{\"profiles\":[{\"n\":\"a\",\"pinHash\":\"h\"},{\"n\":\"b\",\"pinHash\":\"\"}]}");
        App.call(a, "storageSet", "g9web:other", "{\"apiKey\":\"k\"}");
        App.call(a, "storageSet", "g9web:settings2", "not json");
        App.call(a, "storageRemove", "g9web:settings2");

        // A second launch reads back what the first one wrote, so the values must outlive the
        // first activity.
        JSONObject all = new JSONObject((String) App.call(App.launch(), "storageAll"));
        assertEquals("[1]", all.getString("g9web:plan"));
        assertFalse(all.has("zx.cloudSession"));
        assertFalse(all.has("g9web:settings2"));
        assertEquals("{\"theme\":\"dark\"}", all.getString("g9web:settings"));
        JSONObject profiles = new JSONObject(all.getString("g9web:profiles"));
        assertEquals("", profiles.getJSONArray("profiles").getJSONObject(0).getString("pinHash"));
        assertEquals("a", profiles.getJSONArray("profiles").getJSONObject(0).getString("n"));
        assertEquals("{\"apiKey\":\"k\"}", all.getString("g9web:other"));

        // Settings that are not valid JSON are stored as given, rather than rejected or emptied.
        App.call(a, "storageSet", "g9web:settings", "{broken");
        assertEquals("{broken", new JSONObject((String) App.call(a, "storageAll")).getString("g9web:settings"));
        // After storageClear the dump is the string of an empty JSON object, not null.
        App.call(a, "storageClear");
        assertEquals("{}", App.call(a, "storageAll"));
    }

    // ---- 3 save

    @Test public void saveWritesToDownloadsWithACleanName() {
        MainActivity a = App.launch();
        // Each run of disallowed characters becomes one underscore: the slash and the colon give
        // one each, and the two question marks give a single one, so a/b:c??.json becomes
        // a_b_c_.json.
        App.call(a, "save", "a/b:c??.json", "{\"x\":1}");
        ContentValues cv = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("a_b_c_.json", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/Velsarex", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Saved to Downloads/Velsarex/a_b_c_.json", ShadowToast.getTextOfLatestToast());
    }

    @Test public void saveFallsBackToTheShareSheetWhenDownloadsRefuses() {
        // A provider that refuses every insert stands where MediaStore would be.
        Robolectric.buildContentProvider(SharedFiles.class).create(MediaStore.AUTHORITY);
        MainActivity a = App.launch();
        // Here the insert fails, so the content travels through the share sheet as plain text,
        // with the file name as the subject.
        App.call(a, "save", "plan.json", "{\"x\":1}");
        Intent send = chooserTarget(a);
        assertEquals("{\"x\":1}", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("plan.json", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- 4 read aloud

    private static String sentence(char c) { return c + "x".repeat(98) + "."; }

    @Test public void speakReadsInPiecesAndResumesFromThePieceHeard() {
        MainActivity a = App.launch();
        // Each sentence is exactly 100 characters: a letter, 98 x and a full stop. The expected
        // list below shows the five sentences grouped into two pairs and a lone fifth.
        String text = sentence('A') + " " + sentence('B') + " " + sentence('C') + " " + sentence('D') + " " + sentence('E');
        App.call(a, "speak", text, 3f);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init result is delivered by hand here, and the pieces are checked only
        // after it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String ab = sentence('A') + " " + sentence('B'), cd = sentence('C') + " " + sentence('D');
        assertEquals(List.of(ab, cd, sentence('E')), shadowOf(tts).getSpokenTextList());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // The page's rate of 3 reaches the engine as 200, and the rate of 0.1 further down reaches
        // it as 50.
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        // Marking utterance 1:1 as started records the second piece as heard. After pause and
        // resume, the list therefore grows by that piece and the one after it, starting at index 3
        // where the first run ended.
        shadowOf(tts).getUtteranceProgressListener().onStart("1:1");
        App.call(a, "pauseSpeaking");
        App.call(a, "resumeSpeaking");
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertEquals(List.of(cd, sentence('E')), spoken.subList(3, spoken.size()));
        App.idle();
        assertEquals("window.__zxSpeechDone&&window.__zxSpeechDone(true)", App.lastScript(a));

        App.call(a, "speak", "Short. " + "y".repeat(2500), 0.1f);
        spoken = shadowOf(tts).getSpokenTextList();
        // Short. is a piece of its own, and the 2500-character word with no sentence break is cut
        // into pieces of 1000, 1000 and 500 characters. The entries from index 5 on belong to this
        // second call.
        assertEquals(List.of("Short.", "y".repeat(1000), "y".repeat(1000), "y".repeat(500)), spoken.subList(5, spoken.size()));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        App.call(a, "stopSpeaking");
        App.idle();
        // Stopping also reports completion to the page with true, the same as finishing normally.
        assertTrue(shadowOf(tts).isStopped());
        assertEquals("window.__zxSpeechDone&&window.__zxSpeechDone(true)", App.lastScript(a));
    }

    @Test public void speakWithoutAnEngineSaysSoAndFailsAtOnceAfterwards() {
        MainActivity a = App.launch();
        App.call(a, "speak", "Hello.", 1f);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An init error gives a toast and a false completion. The later speak call must report
        // false again without building a new engine, which the identity check on the last instance
        // proves.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This phone has no text-to-speech voice."));
        assertEquals("window.__zxSpeechDone&&window.__zxSpeechDone(false)", App.lastScript(a));
        // Putting another script last shows that the false result that follows came from the
        // second speak call, not the first.
        App.web(a).evaluateJavascript("other", null);
        App.call(a, "speak", "Again.", 1f);
        assertEquals("window.__zxSpeechDone&&window.__zxSpeechDone(false)", App.lastScript(a));
        assertEquals(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    // ---- 7 share

    @Test public void shareTextAndTheMindMapThroughTheSheet() throws Exception {
        MainActivity a = App.launch();
        App.call(a, "shareText", "the plan", "My plan");
        Intent send = chooserTarget(a);
        assertEquals("the plan", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // An empty subject leaves EXTRA_SUBJECT off the intent altogether.
        App.call(a, "shareText", "the plan", "");
        assertFalse(chooserTarget(a).hasExtra(Intent.EXTRA_SUBJECT));

        // A leftover file in the shared directory must be gone after the next shareImage, so
        // shared images do not pile up.
        File old = new File(SharedFiles.dir(a), "old.png");
        Files.write(old.toPath(), new byte[] {1});
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 7};
        // The base64 PNG is decoded and written under a cleaned name: the space and the
        // exclamation mark each become an underscore, giving My_map_.png.
        App.call(a, "shareImage", Base64.encodeToString(png, Base64.DEFAULT), "My map!.png", "look");
        assertFalse(old.exists());
        Intent image = chooserTarget(a);
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://app.velsarex.studyplanner.files/My_map_.png", uri.toString());
        // The receiving app can read the file only through this read grant, and the same URI is
        // also placed in ClipData.
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, image.getClipData().getItemAt(0).getUri());
        assertEquals("look", image.getStringExtra(Intent.EXTRA_TEXT));

        ContentResolver cr = a.getContentResolver();
        assertEquals("image/png", cr.getType(uri));
        // The provider's query returns a row whose first column is the display name and whose
        // second is the size in bytes.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("My_map_.png", c.getString(0));
            assertEquals(png.length, c.getLong(1));
        }
        // Even when opened with mode rw, the descriptor yields exactly the bytes that were
        // written.
        try (ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "rw")) {
            assertArrayEquals(png, new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        }
        // An encoded ../ that would step out of the shared directory is refused: query returns
        // null and opening throws FileNotFoundException.
        Uri escape = Uri.parse("content://app.velsarex.studyplanner.files/..%2Fshared%2FMy_map_.png");
        assertNull(cr.query(escape, null, null, null, null));
        try { cr.openFileDescriptor(escape, "r"); throw new AssertionError("opened"); }
        catch (FileNotFoundException expected) { }
    }

    // ---- 9 links

    @Test public void outsideLinksOpenElsewhereOnlyForWebAndMail() {
        MainActivity a = App.launch();
        // Only mailto and web links are handed to other apps; the intent: and file: links start
        // nothing.
        App.call(a, "openUrl", "mailto:help@example.org");
        assertEquals(Uri.parse("mailto:help@example.org"), shadowOf(a).getNextStartedActivity().getData());
        App.call(a, "openUrl", "intent://x#Intent;end");
        App.call(a, "openUrl", "file:///data/x");
        assertNull(shadowOf(a).getNextStartedActivity());

        WebView web = App.web(a);
        // A navigation off the app's own origin is taken over and sent out as ACTION_VIEW. The
        // start page itself returns false, so the WebView loads it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, App.request("https://example.org/a")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, App.request(App.START)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // With activity checking on, a start that no activity can handle throws, and openUrl turns
        // that into a toast instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.call(a, "openUrl", "http://example.org");
        assertEquals("No app can open that link", ShadowToast.getTextOfLatestToast());
    }

    // ---- 10 bars

    @Test public void barsFollowThePageThenTheSystem() {
        ActivityController<MainActivity> c = App.start(new Intent(Intent.ACTION_MAIN));
        WebView web = App.web(c.get());
        // setBars paints the WebView background in the page's colour; a colour that cannot be
        // parsed keeps the previous one instead of failing.
        App.call(c.get(), "setBars", true, "#123456");
        assertEquals(0xFF123456, shadowOf(web).getBackgroundColor());
        App.call(c.get(), "setBars", false, "not a colour");
        assertEquals(0xFF123456, shadowOf(web).getBackgroundColor());

        Configuration cfg = new Configuration(c.get().getResources().getConfiguration());
        cfg.fontScale = 2f;
        // A configuration change, here a font scale of 2, replaces the page's colour with a fixed
        // one and sets the text zoom to 130. The page's choice therefore lasts only until the
        // system settings change.
        c.configurationChange(cfg);
        assertEquals(0xFFF5F6FA, shadowOf(web).getBackgroundColor());
        assertEquals(130, web.getSettings().getTextZoom());
    }

    // ---- 11 and 12 links and text into the app

    @Test public void viewLinksOpenTheirScreenOnceThePageHasLoaded() {
        // A velsarex link that arrives before the page is ready is held and run on the first
        // onPageFinished only; the second load shows no showView call.
        ActivityController<MainActivity> c = App.start(new Intent(Intent.ACTION_VIEW, Uri.parse("velsarex://maps")));
        WebView web = App.web(c.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, App.START);
        assertTrue(App.lastScript(c.get()).contains("showView('maps')"));
        shadowOf(web).getWebViewClient().onPageFinished(web, App.START);
        assertFalse(App.lastScript(c.get()).contains("showView("));

        // Once the page has loaded, a new intent runs at once. The settings link and an https link
        // with the same host produce no script, so the last script still opens cards.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velsarex://cards")));
        assertTrue(App.lastScript(c.get()).contains("showView('cards')"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velsarex://settings")));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps")));
        assertTrue(App.lastScript(c.get()).contains("showView('cards')"));
    }

    @Test public void sharedTextReachesThePageOnce() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Say \"hi\"");
        MainActivity a = App.start(send).get();
        WebView web = App.web(a);
        shadowOf(web).getWebViewClient().onPageFinished(web, App.START);
        // The text is embedded as a quoted string literal, so its quotes arrive escaped inside the
        // zxReceiveText call.
        assertTrue(App.lastScript(a).contains("zxReceiveText(\"Say \\\"hi\\\"\")"));
        shadowOf(web).getWebViewClient().onPageFinished(web, App.START);
        assertFalse(App.lastScript(a).contains("zxReceiveText("));
    }

    // ---- 13 back and 14 full screen

    @Test public void backClosesFullScreenThenAsksThePageThenLeaves() {
        MainActivity a = App.launch();
        WebView web = App.web(a);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> hidden = new ArrayList<>();
        View video = new View(a);
        // While a custom view is already shown, a second one is refused by calling its own hide
        // callback straight away, and the first view stays.
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        chrome.onShowCustomView(new View(a), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);
        assertEquals(View.GONE, web.getVisibility());
        // The full-screen view goes into the WebView's parent while the WebView is hidden.
        assertEquals(web.getParent(), video.getParent());

        // This marker script shows that the first back press only leaves full screen and does not
        // ask the page anything.
        web.evaluateJavascript("before", null);
        a.onBackPressed();
        assertEquals(List.of("second", "first"), hidden);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        assertEquals("before", App.lastScript(a));

        a.onBackPressed();
        // The second back press asks the page to go back to the today screen. A reply of y keeps
        // the app in front, while n sends the task to the back.
        assertTrue(App.lastScript(a).contains("showView('today')"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"y\"");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    // ---- 14 page dialogs and the file picker

    @Test public void pageDialogsAnswerThePage() {
        MainActivity a = App.launch();
        WebView web = App.web(a);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        // Each JsResult records the result it completes with. The final list shows the alert
        // answered true and the prompt answered with the edited text. The cancelled confirm adds
        // nothing to the list and is checked through its shadow instead.
        JsResult alert = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsAlert(web, App.START, "Saved", alert);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();

        JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(web, App.START, "Clear?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(r -> answers.add(((JsPromptResult) r).getStringResult()));
        // The prompt's field starts with the page's default value, and the positive button returns
        // whatever is in the field when it is pressed.
        chrome.onJsPrompt(web, App.START, "Name?", "Ann", prompt);
        d = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(d).getView();
        assertEquals("Ann", field.getText().toString());
        field.setText("Bea");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(List.of(true, "Bea"), answers);
    }

    @Test public void filePickerHandsThePickOrNothingBackOnce() {
        MainActivity a = App.launch();
        WebView web = App.web(a);
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        // Returning true tells the WebView that the app owns the callback. The picker goes out as
        // a chooser wrapping ACTION_GET_CONTENT.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://docs/backup.json");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        // A second result for the same request must not reach the callback again, so only one
        // array is recorded.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[] {file}, got.get(0));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null);
        // A cancelled pick still answers the page, with null, so the page is not left waiting on
        // the callback.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
    }
}
