/*
 * Hosts a single-page study planner inside a WebView, serving its files from the APK's "www"
 * assets under a fake https host and exposing native services to the page through the Bridge
 * object named VelsarexAndroid. The page drives most of the work: it calls the bridge to store data,
 * read aloud, save and share files, set reminders, update widgets and colour the system bars, and
 * the activity answers by evaluating small scripts that call back into the page's globals. Drawing
 * is held back until the page reports its first screen. Links, shared text and the back gesture
 * are turned into page navigation by scripts that poll until the page's data is loaded.
 */
package app.velsarex.studyplanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

/**
 * Requests to this host never reach the network; shouldInterceptRequest answers them from assets.
 */
private static final String HOST = "appassets.androidplatform.net";
private static final String START = "https://" + HOST + "/index.html";
/**
 * Request codes matched in onActivityResult and onRequestPermissionsResult respectively.
 */
private static final int PICK_FILE = 41;
private static final int ASK_NOTIFY = 42;

/**
 * Set in onCreate before any page loads, so bridge calls that use it find it non-null.
 */
private Updater upd;

private WebView web;
/**
 * The page's pending file-chooser callback, held until the picker returns; at most one is
 * outstanding.
 */
private ValueCallback<Uri[]> picking;
private TextToSpeech tts;
/**
 * ttsFailed is sticky for the life of the activity: once the engine fails to start, every later
 * reading request reports failure at once.
 */
private boolean ttsReady, ttsFailed;
private Runnable ttsPending;	// work waiting for the engine to start
/**
 * speech holds the pieces of the current reading, or null when nothing is being read; speechGen is
 * bumped on every start, stop and pause so stale utterance callbacks can be told apart; speechAt
 * is the index of the piece last heard.
 */
private List<String> speech;
private int speechGen, speechAt;
private boolean speechPaused;
// A fresh random ticket per run: only this page holds it, so only it can
// ask us to start an install (see startUpdate).
private final String updKey = newKey();
/**
 * Written from the bridge thread and from a main-thread timer, and read in onPreDraw, so it is
 * volatile.
 */
private volatile boolean pageReady;	// the page's first screen has been painted
private boolean keyboardUp;	// whether the 'kbd' class is on <body>

// The app's own chrome follows the page's theme: the status and navigation
// bars take on the colour AND the dark/light of whatever the page is showing.
// Null until a page has reported its own theme; until then the phone's mode
// decides.
private Boolean pageDark;
/**
 * Only meaningful once pageDark is non-null; ground() ignores it otherwise.
 */
private int pageGround;

private FrameLayout root;
/**
 * The full-screen video view and the callback that must be told when it goes; both are null when
 * nothing is full-screen.
 */
private View fullscreen;
private WebChromeClient.CustomViewCallback fullscreenDone;
// Where to go once the page is up: a view named by a velsarex:// link, or text
// shared into the app.
private String openView, sharedText;

@Override
@SuppressWarnings("deprecation")
protected void onCreate(Bundle state) {
	super.onCreate(state);

	// Remote WebView debugging is turned on only for builds marked debuggable.
	if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
		WebView.setWebContentsDebuggingEnabled(true);

	root = new FrameLayout(this);
	web = new WebView(this);
	// MATCH_PARENT in both directions, so the WebView fills the frame.
	root.addView(web, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	setContentView(root);

	// Nothing is painted until the page has shown its first screen: no white
	// frame between the splash and whatever stands in for the screen.
	root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		public boolean onPreDraw() {
			// Returning false cancels this frame, so the window stays blank until pageReady turns
			// true.
			if (!pageReady) return false;
			// Removed after the first allowed frame, so later frames are never blocked.
			root.getViewTreeObserver().removeOnPreDrawListener(this);
			return true;
		}
	});
	// A page that never reports must not hold the phone on a splash forever.
	root.postDelayed(() -> pageReady = true, 12000);

	// Fill the display: under the status bar, past the notch, around the
	// keyboard, and above the gesture bar.
	edgeToEdge();

	// Route the system's back gesture to back().
	listenForBack();

	// JavaScript and DOM storage are needed by the page itself; media may start without a tap.
	WebSettings s = web.getSettings();
	s.setJavaScriptEnabled(true);
	s.setDomStorageEnabled(true);
	s.setDatabaseEnabled(true);
	s.setMediaPlaybackRequiresUserGesture(false);
	// The page is assets only; it has no reason to touch files or content.
	s.setAllowFileAccess(false);
	s.setAllowContentAccess(false);
	// With multiple windows off, window.open and target=_blank stay in this WebView and go through
	// shouldOverrideUrlLoading.
	s.setSupportMultipleWindows(false);
	// Follow the system text size.
	s.setTextZoom(textZoom());
	// The page paints its own background; matching it here keeps the one
	// moment before the first paint from flashing a slab of white.
	web.setBackgroundColor(night() ? 0xFF0F1218 : 0xFFF5F6FA);

	// Every public @JavascriptInterface method of Bridge becomes callable from page script as
	// VelsarexAndroid.name(...).
	web.addJavascriptInterface(new Bridge(), "VelsarexAndroid");

	// Update news from the updater is passed on to the page.
	(upd = Updater.get(this)).attach(this, json -> {
		// The updater hands over JSON text, which is pasted straight in as the argument of the
		// page's __zxApkUpdate hook; the && guard makes this a no-op if the page has no such hook
		// yet.
		web.evaluateJavascript(
			"window.__zxApkUpdate&&window.__zxApkUpdate(" + json + ")", null);
	});

	web.setWebViewClient(new WebViewClient() {
		// Serve everything from the APK itself: fast, and works fully offline.
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
			Uri u = req.getUrl();
			// Null lets the WebView fetch any other host the normal way; only our own host is
			// served from assets.
			if (!HOST.equals(u.getHost())) return null;
			return asset(u.getPath());
		}
		// Tell the page once its script has run.
		@Override
		public void onPageFinished(WebView v, String url) {
			// Hand the page this run's update key.
			v.evaluateJavascript("window.__zxApkKey=" + JSONObject.quote(updKey), null);
			// Paint once the screen is real, not merely loaded; give up waiting
			// after a while and paint anyway.
			v.evaluateJavascript(
				"(function w(n){try{if((typeof WEEKS!=='undefined'&&WEEKS.length&&document.querySelector('#view-today>*'))||(typeof needsSetup==='function'&&needsSetup())||!(document.getElementById('picker')||{hidden:true}).hidden){VelsarexAndroid.ready();return;}}catch(e){}if(n<300)setTimeout(function(){w(n+1)},40);else VelsarexAndroid.ready();})(0)",
				null);
			// Runs after the key and the ready poll have been injected, and consumes any pending
			// link or shared text.
			goToView();
		}
		// Stay inside our own origin; send anything external to the browser.
		@Override
		public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
			Uri u = req.getUrl();
			// false keeps our own pages inside the WebView; anything else is cancelled here and
			// handed to openOutside, which may still refuse it.
			if (HOST.equals(u.getHost())) return false;
			openOutside(u.toString());
			return true;
		}
	});

	web.setWebChromeClient(new WebChromeClient() {
		// Feed the file returned by the system picker into the page's <input>.
		@Override
		public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
				FileChooserParams p) {
			// A callback left unanswered would leave the page's file input stuck, so the old one
			// is answered with null before the new one replaces it.
			if (picking != null) picking.onReceiveValue(null);
			picking = cb;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			try {
				// The result arrives in onActivityResult under PICK_FILE.
				startActivityForResult(Intent.createChooser(i, "Choose a file"), PICK_FILE);
				return true;
			} catch (ActivityNotFoundException e) {
				// Returning false after clearing picking tells the WebView no chooser was shown,
				// so it answers the input itself.
				picking = null;
				return false;
			}
		}
		// alert()/confirm()/prompt() in the page need a native dialog; without
		// these the call is swallowed and the page hangs.
		@Override
		public boolean onJsAlert(WebView v, String url, String message, JsResult r) {
			// Both the button and a cancel (back or outside tap) confirm, so the page's alert()
			// always returns.
			new AlertDialog.Builder(MainActivity.this)
				.setTitle("Velsarex").setMessage(message)
				.setPositiveButton("OK", (d, w) -> r.confirm())
				.setOnCancelListener(d -> r.confirm()).show();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView v, String url, String message, JsResult r) {
			// Cancelling the dialog counts as Cancel, so confirm() returns false rather than
			// blocking.
			new AlertDialog.Builder(MainActivity.this)
				.setTitle("Velsarex").setMessage(message)
				.setPositiveButton("OK", (d, w) -> r.confirm())
				.setNegativeButton("Cancel", (d, w) -> r.cancel())
				.setOnCancelListener(d -> r.cancel()).show();
			return true;
		}
		@Override
		public boolean onJsPrompt(WebView v, String url, String message, String def, JsPromptResult r) {
			// The field starts with the page's default text; OK returns whatever is in it, and
			// Cancel makes prompt() return null.
			final EditText in = new EditText(MainActivity.this);
			in.setText(def == null ? "" : def);
			new AlertDialog.Builder(MainActivity.this)
				.setTitle("Velsarex").setMessage(message).setView(in)
				.setPositiveButton("OK", (d, w) -> r.confirm(in.getText().toString()))
				.setNegativeButton("Cancel", (d, w) -> r.cancel())
				.setOnCancelListener(d -> r.cancel()).show();
			return true;
		}
		// A video asking to play full-screen goes to the whole display, and the
		// system back gesture hands it back.
		@Override
		public void onShowCustomView(View view, CustomViewCallback done) {
			// A second full-screen request while one is showing is refused at once by telling its
			// callback it is already hidden.
			if (fullscreen != null) { done.onCustomViewHidden(); return; }
			fullscreen = view;
			fullscreenDone = done;
			// Added on top of the WebView in the same frame, and the WebView is hidden so it
			// doesn't draw underneath.
			root.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			web.setVisibility(View.GONE);
		}
		@Override
		public void onHideCustomView() {
			if (fullscreen == null) return;
			root.removeView(fullscreen);
			fullscreen = null;
			web.setVisibility(View.VISIBLE);
			// The WebView is shown again before the callback runs; the callback is cleared so it
			// can only fire once.
			if (fullscreenDone != null) fullscreenDone.onCustomViewHidden();
			fullscreenDone = null;
		}
	});

	// Both are held until onPageFinished calls goToView, because the page cannot act on them
	// before it has loaded.
	openView = viewFrom(getIntent());
	sharedText = textFrom(getIntent());
	// After a process restart the saved WebView history is restored instead of loading the start
	// page again.
	if (state != null) web.restoreState(state);
	else web.loadUrl(START);
}

// The screens a velsarex:// link is allowed to open — anything else is ignored,
// so a stray link can never jump to somewhere unexpected.
private static String viewFrom(Intent i) {
	Uri u = i == null ? null : i.getData();
	if (u == null || !"velsarex".equals(u.getScheme())) return null;
	String h = u.getHost();
	return h != null && h.matches("today|subjects|cards|maps|progress|important|plan") ? h : null;
}

// Only an 'android.intent.action.SEND' with text is something to read.
private static String textFrom(Intent i) {
	// Any other action, or a SEND without EXTRA_TEXT, gives null.
	return i != null && Intent.ACTION_SEND.equals(i.getAction())
		? (i.getCharSequenceExtra(Intent.EXTRA_TEXT) == null ? null : i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
		: null;
}

// A link tapped while the app is already open arrives here, not in onCreate.
@Override
protected void onNewIntent(Intent i) {
	super.onNewIntent(i);
	// setIntent makes later getIntent() calls see this link rather than the one the activity
	// started with.
	setIntent(i);
	openView = viewFrom(i);
	sharedText = textFrom(i);
	goToView();
}

// The page can only change view once there is data behind the screen:
// before that there is nothing for showView() to show. Keep asking until then,
// or until the loader has clearly given up.
private void goToView() {
	// Shared text goes to the page's zxReceiveText; a named view goes
	// through the page's own showView, so a velsarex:// link can never drive the
	// WebView straight.
	if (sharedText != null) {
		// JSONObject.quote makes the text a quoted, escaped JavaScript string literal; the field
		// is cleared so the same text is delivered only once.
		String text = JSONObject.quote(sharedText); sharedText = null;
		// The script retries every 200 ms up to 150 times (about 30 seconds) until the page has
		// loaded its weeks, is past setup and has no picker open, then drops the text silently if
		// it never gets there.
		web.evaluateJavascript(
			// Leave a lesson that is open first.
			"(function go(n){try{if(typeof zxReceiveText==='function'&&typeof WEEKS!=='undefined'&&WEEKS.length&&!needsSetup()&&(document.getElementById('picker')||{hidden:true}).hidden){if(typeof zxOutside==='function')zxOutside();else if(typeof lesson!=='undefined')lesson=null;zxReceiveText(" + text + ");return;}}catch(e){}if(n<150)setTimeout(function(){go(n+1)},200);})(0)",
			null);
		// Shared text is handled alone on this call; openView is left as it is for a later call.
		return;
	}
	if (openView == null) return;
	String v = openView;
	openView = null;	// only the first paint jumps; after that the user navigates
	// v is always one of viewFrom's fixed screen names, so it can sit between the quotes as it is;
	// the same 150 × 200 ms poll applies.
	web.evaluateJavascript(
		// Leave any lesson or map that is open: the link names a screen.
		"(function go(n){try{if(typeof showView==='function'&&typeof WEEKS!=='undefined'&&WEEKS.length&&!needsSetup()&&(document.getElementById('picker')||{hidden:true}).hidden){if(typeof zxOutside==='function')zxOutside();else if(typeof lesson!=='undefined')lesson=null;if(typeof MM!=='undefined')MM.open=null;showView('" + v + "');return;}}catch(e){}if(n<150)setTimeout(function(){go(n+1)},200);})(0)",
		null);
}

private WebResourceResponse asset(String path) {
	// An empty or root path serves the start page.
	if (path == null || path.equals("/") || path.isEmpty()) path = "/index.html";
	// Any path containing ".." gets a 404 instead of being looked up in assets.
	if (path.contains("..")) return missing();
	try {
		// The asset is read from "www" plus the path, so /app.js maps to www/app.js; a missing
		// file throws IOException and becomes a 404.
		java.io.InputStream in = new BufferedInputStream(
			getAssets().open("www" + path, AssetManager.ACCESS_STREAMING), 64 * 1024);
		// Stream it out instead of reading the whole file first.
		WebResourceResponse r = new WebResourceResponse(mime(path),
			mime(path).startsWith("text/") ? "utf-8" : null, in);
		Map<String, String> h = new HashMap<>();
		h.put("Cache-Control", "no-cache");	// always re-validate
		r.setResponseHeaders(h);
		return r;
	} catch (IOException ex) {
		return missing();
	}
}
/**
 * A 404 with an empty body, so the page's fetch sees a proper failure instead of a network error.
 */
private static WebResourceResponse missing() {
	return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
		new HashMap<>(), new ByteArrayInputStream(new byte[0]));
}

private static String mime(String p) {
	// Lower-cased first, so "Logo.PNG" matches .png; anything unlisted is served as
	// application/octet-stream.
	p = p.toLowerCase();
	if (p.endsWith(".html")) return "text/html";
	if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
	if (p.endsWith(".css")) return "text/css";
	if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
	if (p.endsWith(".wasm")) return "application/wasm";
	if (p.endsWith(".svg")) return "image/svg+xml";
	if (p.endsWith(".png")) return "image/png";
	if (p.endsWith(".woff2")) return "font/woff2";
	if (p.endsWith(".woff")) return "font/woff";
	if (p.endsWith(".ttf")) return "font/ttf";
	return "application/octet-stream";
}

// Backing store for the page's storage, kept across launches.
private SharedPreferences store() {
	// Every storage bridge call goes through this one private preferences file named
	// "localStorage".
	return getSharedPreferences("localStorage", MODE_PRIVATE);
}
// 128 bits from a CSPRNG — the key that gates startUpdate, so it must not be
// guessable.
private static String newKey() {
	// 16 random bytes become 32 hex characters; x & 0xff turns each byte into 0–255, so every byte
	// gives exactly two digits.
	byte[] b = new byte[16];
	new SecureRandom().nextBytes(b);
	StringBuilder s = new StringBuilder();
	for (byte x : b) s.append(String.format("%02x", x & 0xff));
	return s.toString();
}
// The logged-in session is for THIS app instance only; never persist it.
private static boolean session(String k) { return k != null && k.startsWith("zx.cloud"); }
// API keys must never be written to this app's storage, so strip them
// wherever a list of settings is handed to Android, instead of trusting every
// caller of 'storageSet' to know.
private static String withoutSecrets(String k, String v) {
	// Only the two settings keys are parsed; every other value, and a null value, passes through
	// unchanged.
	if (v == null || !("g9web:settings".equals(k) || "g9web:profiles".equals(k))) return v;
	try {
		JSONObject o = new JSONObject(v);
		// changed records whether anything was actually stripped.
		boolean changed = o.has("apiKey"); o.remove("apiKey");
		// A copy of a PIN's hash has no business sitting in this app's storage.
		JSONArray ps = o.optJSONArray("profiles");
		for (int i = 0; ps != null && i < ps.length(); i++) {
			JSONObject p = ps.optJSONObject(i);
			// A non-empty pinHash is blanked rather than removed, so the profile keeps the field.
			if (p != null && p.has("pinHash") && !"".equals(p.opt("pinHash"))) {
				p.put("pinHash", ""); changed = true;
			}
		}
		// When nothing was stripped the original string is returned, keeping its exact text.
		return changed ? o.toString() : v;
	} catch (JSONException e) { return v; }
}

// Out-loud reading lives here, not in the web page.

// Run `then` once the read-aloud engine is up. If it cannot be, say once
// and report failure so a reading session ends instead of waiting forever.
private void withTts(Runnable then) {
	// Three cases: engine ready runs now; engine known dead reports failure; otherwise the work
	// waits in ttsPending, and only the latest request is kept.
	if (ttsReady) { then.run(); return; }
	if (ttsFailed) { speechDone(false); return; }
	ttsPending = then;
	// The engine is created only once; later calls while it starts just replace the pending work.
	if (tts != null) return;	// still starting up
	// The init callback is moved onto the UI thread, where all speech fields are touched.
	tts = new TextToSpeech(this, status -> runOnUiThread(() -> {
		if (status != TextToSpeech.SUCCESS) {
			ttsFailed = true;
			Toast.makeText(this, "This phone has no text-to-speech voice. "
				+ "Install one in Settings → Accessibility.", Toast.LENGTH_LONG).show();
			speechDone(false);
			return;
		}
		// A missing or unsupported UK voice falls back to generic English; other results are kept
		// as they are.
		int ok = tts.setLanguage(Locale.UK);
		if (ok == TextToSpeech.LANG_MISSING_DATA
			|| ok == TextToSpeech.LANG_NOT_SUPPORTED) {
			tts.setLanguage(Locale.ENGLISH);
		}
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
				// Remember WHICH piece is being heard, so "resume" continues
				// from there instead of replaying from the top.
				int[] tag = parse(id);
				// IDs are "generation:index", so a callback from an older generation cannot move
				// speechAt. The engine calls back on its own thread, so the check runs on the UI thread.
				runOnUiThread(() -> { if (tag != null && tag[0] == speechGen) speechAt = tag[1]; });
			}
			@Override
			public void onDone(String id) {
				int[] tag = parse(id);
				// Callbacks are ignored unless they belong to the current generation, a reading is
				// still held and the piece is the last one. The check runs on the UI thread, where
				// a new reading or a stop changes these fields.
				runOnUiThread(() -> {
					if (tag == null || tag[0] != speechGen || speech == null
						|| tag[1] != speech.size() - 1) return;
					// Only when the LAST piece is heard has the reading finished —
					// never when a middle piece happens to be reported complete.
					speech = null; speechDone(true);
				});
			}
			@Override
			public void onError(String id) {
				int[] tag = parse(id);
				// An error in any current-generation piece ends the whole reading with failure.
				runOnUiThread(() -> {
					if (tag != null && tag[0] == speechGen) { speech = null; speechDone(false); }
				});
			}
		});
		// Marked ready only after the listener is set, then the waiting work runs once and is
		// cleared.
		ttsReady = true;
		Runnable r = ttsPending; ttsPending = null;
		if (r != null) r.run();
	}));
}

private void speakFrom(int from) {
	// Does nothing after stopSpeaking has cleared the reading.
	if (speech == null) return;
	// A new generation, so callbacks from anything queued before are ignored.
	speechGen++;
	// Resuming at speechAt 3 of 6 pieces flushes the engine with piece 3 and queues 4 and 5 under
	// the new generation.
	for (int i = from; i < speech.size(); i++) {
		// The first piece replaces whatever was playing; the rest queue behind it.
		tts.speak(speech.get(i), i == from ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
			null, speechGen + ":" + i);
	}
}

// Each utterance ID carries the reading session it belongs to, so callbacks
// arriving late from one the user has already stopped are ignored.
private static int[] parse(String id) {
	try {
		String[] p = id.split(":");
		return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
	} catch (Exception e) { return null; }
}

// The engine takes a limited number of characters per request; long lessons
// are split into sentences across several requests queued back to back.
private static List<String> pieces(String text) {
	List<String> out = new ArrayList<>();
	// The cap is 1000 characters or one less than the engine's own limit, whichever is smaller.
	int cap = Math.min(1000, TextToSpeech.getMaxSpeechInputLength() - 1);
	StringBuilder cur = new StringBuilder();
	// Splits on whitespace that follows . ! or ?, so each sentence keeps its closing mark.
	for (String s : text.split("(?<=[.!?])\\s+")) {
		// A sentence longer than the cap is cut into cap-sized chunks after what is held so far;
		// the remainder then joins the normal grouping.
		while (s.length() > cap) {
			if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
			out.add(s.substring(0, cap)); s = s.substring(cap);
		}
		// Keep pieces short too: a few short requests queued back to back are
		// heard as one continuous voice.
		if (cur.length() + s.length() + 1 > Math.min(cap, 300) && cur.length() > 0) {
			// Sentences are joined up to about 300 characters: with 280 held and a 30-character
			// sentence, 280 + 30 + 1 = 311 > 300, so the 280 goes out first and the new piece
			// starts with that sentence.
			out.add(cur.toString()); cur.setLength(0);
		}
		if (cur.length() > 0) cur.append(' ');
		cur.append(s);
	}
	if (cur.length() > 0) out.add(cur.toString());
	// Empty text still yields one piece, so onDone fires and the page hears that the reading
	// ended.
	if (out.isEmpty()) out.add(" ");	// never an empty queue
	return out;
}

private void speechDone(boolean ok) {
	// ok is a Java boolean, so it appears in the script as the literal true or false.
	web.evaluateJavascript("window.__zxSpeechDone&&window.__zxSpeechDone(" + ok + ")", null);
}

// Open an external link in another app, but only for the few schemes a
// page may ask for.
private void openOutside(String url) {
	if (url == null) return;
	// Only http, https and mailto links leave the app; anything else is ignored without a message.
	if (!(url.startsWith("https://") || url.startsWith("http://") || url.startsWith("mailto:")))
		return;
	try {
		// A missing handler is reported with a short toast instead of an exception.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	} catch (ActivityNotFoundException e) {
		Toast.makeText(this, "No app can open that link", Toast.LENGTH_SHORT).show();
	}
}

@Override
public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
	super.onRequestPermissionsResult(code, perms, res);
	// Whatever the user chose, the page is told to re-read the reminder state, which includes the
	// permission.
	if (code == ASK_NOTIFY)
		web.evaluateJavascript("window.__zxReminderChanged&&window.__zxReminderChanged()", null);
}

@Override
protected void onActivityResult(int code, int result, Intent data) {
	// The page gets the chosen file, or null when the user backed out, and the callback is cleared
	// so it is answered only once.
	if (code == PICK_FILE && picking != null) {
		Uri[] rs = null;
		if (result == RESULT_OK && data != null && data.getData() != null)
			rs = new Uri[] { data.getData() };
		picking.onReceiveValue(rs);
		picking = null;
		return;
	}
	// Other request codes go to the default handling.
	super.onActivityResult(code, result, data);
}

// The back gesture first settles whatever is open over the page (a dialog,
// the sheet, the nav drawer, a picker, map edit mode, a lesson pane), then
// the page's own back button, then the home view, and only from home does
// the app go to the background.
private void back() {
	// A full-screen video is closed first, through the same path the WebView would use.
	if (fullscreen != null) { web.getWebChromeClient().onHideCustomView(); return; }
	// The script tries each open layer in turn and returns 'y' as soon as it closes one, or 'n'
	// when the page is already on today with nothing open.
	web.evaluateJavascript("(function(){try{var dg=document.querySelector('dialog[open]');if(dg){dg.close();return 'y';}var zs=document.getElementById('zxsheet');if(zs&&!zs.hidden){var zc=zs.querySelector('#zxsclose,[data-zxs=\"\"]');if(zc){zc.click();return 'y';}}if(typeof NAVBOX!=='undefined'&&NAVBOX&&NAVBOX.classList.contains('open')){navMore(false);return 'y';}var pk=document.getElementById('picker');"
		+ "if(pk&&!pk.hidden){var c=[].find.call(pk.querySelectorAll('button'),function(x){return /^(close|cancel|\u00d7|\u00d7)$/i.test(x.textContent.trim())});if(c){c.click();return 'y';}return 'n';}"
		+ "if(typeof MM!=='undefined'&&view==='maps'){if(MM.menu){MM.menu=null;renderMapEditor();return 'y';}if(MM.recall){mmTestEnd(false);return 'y';}if(MM.edit){mmEndEdit(true);return 'y';}}"
		+ "if(typeof lesson!=='undefined'&&lesson&&lesson.ask&&view==='subjects'){var ak=document.getElementById('askclose');if(ak){ak.click();return 'y';}}"
		+ "if(typeof lesson!=='undefined'&&lesson&&lesson.notes&&view==='subjects'){var n=document.getElementById('lnotes');if(n){n.click();return 'y';}}"
		+ "var b=document.querySelector('.view:not([hidden]) .back');if(b&&b.offsetParent!==null){b.click();return 'y';}"
		+ "if(view!=='today'){showView('today');return 'y';}}catch(e){}return 'n';})()", s -> {
		// evaluateJavascript hands back the result JSON-encoded, hence the quoted "y"; any other
		// answer, including an error, sends the task to the background instead of finishing the
		// activity.
		if (!"\"y\"".equals(s)) moveTaskToBack(true);
	});
}

// On 13 and newer the back gesture is heard through the dispatcher; older
// systems deliver onBackPressed.
@SuppressWarnings("deprecation")
private void listenForBack() {
	// From API 33 the dispatcher callback handles back; on older systems onBackPressed below does
	// it.
	if (Build.VERSION.SDK_INT >= 33)
		getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
			android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
}

@Override
@Deprecated
public void onBackPressed() {
	back();
}

// Paint the page as nearly right as the phone knows: it owns this colour, but
// it loads slowly enough that the first frame matters.
private int ground() {
	// The page's reported colour wins; until it reports, the phone's night mode picks one of two
	// fixed grounds.
	if (pageDark != null) return pageGround;
	return night() ? 0xFF0F1218 : 0xFFF5F6FA;
}
/**
 * Light or dark bars follow the page's choice when given, otherwise the system mode.
 */
private boolean barsDark() { return pageDark != null ? pageDark : night(); }

// Paint the background and pick the bar icons' colour to match.
private void bars() {
	// The WebView background is set on every version; the window-level steps need API 30.
	if (web != null) web.setBackgroundColor(ground());
	if (Build.VERSION.SDK_INT >= 30) {
		// Below the window as well, so the corners it cannot reach are the
		// right colour.
		root.setBackgroundColor(ground());
		WindowInsetsController c = getWindow().getInsetsController();
		// The light-bar flags are both value and mask, so light-bar appearance is set in full for a
		// light ground and cleared in full for a dark one.
		int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
			| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
		if (c != null) c.setSystemBarsAppearance(barsDark() ? 0 : light, light);
	}
}

@Override
public void onConfigurationChanged(Configuration cfg) {
	super.onConfigurationChanged(cfg);
	// Text size and night mode may both have changed, so zoom is recomputed and the page's colour
	// choice is dropped until it reports again.
	web.getSettings().setTextZoom(textZoom());
	pageDark = null;	// the system's word, until the page corrects it
	bars();
	// Let the page re-fit to the new configuration.
	web.evaluateJavascript("window.zxSync&&zxSync(true)", null);
}

@Override
protected void onSaveInstanceState(Bundle out) {
	super.onSaveInstanceState(out);
	// Pairs with restoreState in onCreate so history survives the activity being recreated.
	web.saveState(out);
}

@Override
protected void onDestroy() {
	// The speech engine and the updater link are released; the updater must not keep calling a
	// destroyed activity.
	if (tts != null) tts.shutdown();
	if (upd != null) upd.detach(this);
	super.onDestroy();
}

@Override protected void onPause() {
	super.onPause();
	// Tell the page it is no longer visible.
	web.evaluateJavascript("window.zxAway&&zxAway(true)", null);
	web.onPause();
	if (upd != null) upd.paused();
}
@Override protected void onResume() {
	super.onResume();
	web.onResume();
	// On return the page is told it is visible again and re-checks the reminder, since
	// notification settings may have changed while away.
	web.evaluateJavascript("window.zxAway&&zxAway(false)", null);
	web.evaluateJavascript("window.__zxReminderChanged&&window.__zxReminderChanged()", null);
	if (upd != null) upd.resumed();
}

// Native surface exposed to the page as window.VelsarexAndroid. Every method
// runs on a bridge thread and must not touch views directly.
private class Bridge {
	/**
	 * Writes text under the given name; characters not allowed in file names become "_", so
	 * "a/b:c.json" is saved as "a_b_c.json".
	 */
	@JavascriptInterface public void save(String name, String text) {
		runOnUiThread(() -> {
			String n = name.replaceAll("[\\\\/:*?\"<>|]+", "_");
			// Write it straight into Downloads/Velsarex: no picker in the way.
			if (Build.VERSION.SDK_INT >= 29) {
				try {
					ContentValues cv = new ContentValues();
					cv.put(MediaStore.MediaColumns.DISPLAY_NAME, n);
					cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
					cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Velsarex");
					Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
					// A failed insert or stream is thrown so it lands in the catch below and falls
					// back to sharing.
					if (u == null) throw new IOException("no Downloads folder");
					try (OutputStream os = getContentResolver().openOutputStream(u)) {
						if (os == null) throw new IOException("can't write");
						os.write(text.getBytes(StandardCharsets.UTF_8));
					}
					Toast.makeText(MainActivity.this, "Saved to Downloads/Velsarex/" + n, Toast.LENGTH_LONG).show();
					return;
				} catch (Exception e) { /* fall through to the share sheet */ }
			}
			// Older Android (or a refused write): ask where to put it.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("application/json");
			i.putExtra(Intent.EXTRA_SUBJECT, n);
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(i, "Save " + n));
		});
	}
	// Out-loud reading. The page owns WHICH words to speak; the engine owns
	// queueing them.
	@JavascriptInterface public void speak(String text, float rate) {
		// Work waits for the engine; a new reading replaces any current one, since speakFrom
		// flushes the queue.
		runOnUiThread(() -> withTts(() -> {
			speech = pieces(text);
			speechAt = 0;
			speechPaused = false;
			// The page's rate is clamped to 0.5–2, so 3 becomes 2 and 0.1 becomes 0.5.
			tts.setSpeechRate(Math.max(0.5f, Math.min(2f, rate)));
			speakFrom(0);
		}));
	}
	@JavascriptInterface public void stopSpeaking() {
		// Clearing speech and bumping the generation silences any late callbacks, so the page gets
		// no done report for a stopped reading.
		runOnUiThread(() -> { speech = null; speechGen++; if (tts != null) tts.stop(); });
	}
	// Pause keeps its place: the queue is dropped and re-spoken from the
	// piece that was being heard.
	@JavascriptInterface public void pauseSpeaking() {
		runOnUiThread(() -> {
			// Pausing keeps speech and speechAt; the bumped generation keeps the stopped queue's
			// callbacks from ending the reading.
			if (speech != null) { speechPaused = true; speechGen++; if (tts != null) tts.stop(); }
		});
	}
	@JavascriptInterface public void resumeSpeaking() {
		runOnUiThread(() -> {
			// Resumes only a paused reading, restarting at the piece that was being heard.
			if (speech != null && speechPaused) { speechPaused = false; speakFrom(speechAt); }
		});
	}

	// The page's storage: edits are written out at once with commit().
	@JavascriptInterface public String storageAll() {
		// Every stored entry goes back to the page as one JSON object of key to value.
		return new JSONObject(store().getAll()).toString();
	}
	@JavascriptInterface public void storageSet(String k, String v) {
		if (session(k)) return;
		// commit() writes to disk before returning, so a page that reloads right after still sees
		// the value.
		store().edit().putString(k, withoutSecrets(k, v)).commit();
	}
	@JavascriptInterface public void storageRemove(String k) {
		store().edit().remove(k).commit();
	}
	@JavascriptInterface public void storageClear() {
		store().edit().clear().commit();
	}

	// The page reports that its first screen is there: let the window draw.
	@JavascriptInterface public void ready() {
		// The flag alone is not enough: invalidate forces a new draw pass, so onPreDraw runs again
		// and sees it.
		pageReady = true;
		runOnUiThread(() -> root.invalidate());
	}

	// Widget: the page keeps this data current; the launcher redraws from it.
	@JavascriptInterface public void widgetData(String json) {
		// The page's JSON is handed to TodayWidget.save as it is.
		TodayWidget.save(MainActivity.this, json);
	}
	// Ask the launcher to pin the widget itself.
	// Returns false on Androids that can't, so the page can explain how.
	@JavascriptInterface public boolean pinWidget() {
		// Pinning needs API 26 and a launcher that supports it; false lets the page show manual
		// steps.
		if (Build.VERSION.SDK_INT < 26) return false;
		AppWidgetManager am = AppWidgetManager.getInstance(MainActivity.this);
		if (!am.isRequestPinAppWidgetSupported()) return false;
		// The result only says the request was passed to the launcher; the user may still decline.
		return am.requestPinAppWidget(
			new ComponentName(MainActivity.this, TodayWidget.class), null, null);
	}
	// Whether any widget is on the home screen — the page uses this to tell
	// "you haven't added it yet" from "your launcher declined to pin it".
	@JavascriptInterface public boolean hasWidget() {
		// True when at least one TodayWidget instance exists.
		return AppWidgetManager.getInstance(MainActivity.this).getAppWidgetIds(
			new ComponentName(MainActivity.this, TodayWidget.class)).length > 0;
	}

	// Study reminder. Asking for notifications on 13+ is part of turning it on.
	@JavascriptInterface public void setReminder(boolean on, int hour, int minute) {
		// The reminder is saved first; the permission prompt runs on the UI thread, and its
		// outcome reaches the page through onRequestPermissionsResult.
		Reminder.set(MainActivity.this, on, hour, minute);
		if (on && Build.VERSION.SDK_INT >= 33
			&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			// The page hears the outcome through onRequestPermissionsResult.
			runOnUiThread(() -> requestPermissions(
				new String[] { Manifest.permission.POST_NOTIFICATIONS }, ASK_NOTIFY));
		}
	}
	// Passes the page's study state on to the reminder.
	@JavascriptInterface public void reminderState(String studied, int cards) {
		Reminder.state(MainActivity.this, studied, cards);
	}
	@JavascriptInterface public String reminder() {
		SharedPreferences p = Reminder.prefs(MainActivity.this);
		// Before API 33 no runtime permission exists, so only the app-wide notification switch
		// decides allowed.
		boolean granted = Build.VERSION.SDK_INT < 33
			|| checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED;
		boolean allowed = granted
			&& ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.areNotificationsEnabled();
		// Built by hand, for example {"on":false,"h":18,"m":0,"allowed":true} when nothing was
		// ever set.
		return "{\"on\":" + p.getBoolean("on", false) + ",\"h\":" + p.getInt("h", 18)
			+ ",\"m\":" + p.getInt("m", 0) + ",\"allowed\":" + allowed + "}";
	}
	// Opens the system's notification settings for this app.
	@JavascriptInterface public void notificationSettings() {
		runOnUiThread(() -> {
			// From API 26 this opens the app's notification page; older systems get the app
			// details page.
			Intent i = Build.VERSION.SDK_INT >= 26
				? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
				: new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			try { startActivity(i); }
			catch (ActivityNotFoundException e) { /* nothing else that shows this */ }
		});
	}

	// Sharing always goes through the system's sheet.
	@JavascriptInterface public void shareText(String text, String title) {
		runOnUiThread(() -> {
			Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text);
			// An empty or null title is left out instead of sending an empty subject.
			if (title != null && !title.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, title);
			startActivity(Intent.createChooser(i, "Share"));
		});
	}
	@JavascriptInterface public void shareImage(String b64, String name, String text) {
		runOnUiThread(() -> {
			try {
				// Start empty: old shares should not pile up.
				File[] old = SharedFiles.dir(MainActivity.this).listFiles();
				if (old != null) for (File o : old) o.delete();
				// Anything outside letters, digits, "_", "." and "-" becomes "_", so "My map!.png"
				// becomes "My_map_.png".
				String safe = name.replaceAll("[^A-Za-z0-9_.-]+", "_");
				File f = new File(SharedFiles.dir(MainActivity.this), safe);
				try (FileOutputStream os = new FileOutputStream(f)) {
					os.write(Base64.decode(b64, Base64.DEFAULT));
				}
				// The content URI ends with the same cleaned name as the file written above.
				Uri uri = Uri.parse("content://" + SharedFiles.AUTHORITY + "/" + safe);
				Intent i = new Intent(Intent.ACTION_SEND).setType("image/png")
					.putExtra(Intent.EXTRA_STREAM, uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (text != null && !text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
				// ClipData is what actually lets a sheet READ the grant (see
				// SharedFiles).
				i.setClipData(ClipData.newRawUri("", uri));
				startActivity(Intent.createChooser(i, "Share the mind map"));
			} catch (Exception e) {
				Toast.makeText(MainActivity.this,
					"Couldn't make the picture: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	// Update check, answered by the updater. Runs on a bridge thread.
	@JavascriptInterface public String checkUpdate(boolean force) {
		// Called straight on the bridge thread; the updater's answer goes back to the page as a
		// string.
		return upd.check(force);
	}
	// Install the update — but only for a page that was handed THIS launch's
	// key. The key is minted at start-up and exists nowhere on disk.
	@JavascriptInterface public void startUpdate(String key) {
		// Constant-time comparison.
		if (!MessageDigest.isEqual(updKey.getBytes(StandardCharsets.UTF_8),
			String.valueOf(key).getBytes(StandardCharsets.UTF_8))) return;
		// MessageDigest.isEqual is false for a different length, and String.valueOf turns a null
		// key into "null", which never matches a 32-character key.
		runOnUiThread(() -> upd.start());
	}

	// Open a link the user chose in another app. The policy lives in
	// 'openOutside' (also used by shouldOverrideUrlLoading), so a navigation
	// and a bridge call never disagree about what is openable.
	@JavascriptInterface public void openUrl(String url) {
		// Moved to the UI thread, where openOutside can start an activity or show a toast.
		runOnUiThread(() -> openOutside(url));
	}

	// The page tells us its background colour and whether to draw system
	// icons light or dark over it. A colour that doesn't parse is dropped.
	@JavascriptInterface public void setBars(boolean dark, String colour) {
		int parsed;
		// String.valueOf turns null into "null", which fails to parse, so a missing colour is
		// dropped like a bad one.
		try { parsed = Color.parseColor(String.valueOf(colour)); }
		catch (IllegalArgumentException bad) { return; }
		// The page's choice is stored before bars() repaints, so ground() and barsDark() read it.
		runOnUiThread(() -> { pageDark = dark; pageGround = parsed; bars(); });
	}
}

// Device text size as a percentage, capped so big print can't break the layout.
private int textZoom() {
	float f = getResources().getConfiguration().fontScale;
	// fontScale is clamped to 1.0–1.3: 0.85 gives 100, 1.15 gives 115, and 2.0 gives 130.
	return Math.round(Math.max(1f, Math.min(1.3f, f)) * 100f);
}

// Whether the phone itself is in night mode.
private boolean night() {
	return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
		== Configuration.UI_MODE_NIGHT_YES;
}

// Let the page draw under the system bars; the bars, notch, gesture bar and
// keyboard are kept clear by forwarding their insets as padding.
private void edgeToEdge() {
	// Below API 30 the window keeps its default fitting and bar colours.
	if (Build.VERSION.SDK_INT < 30) return;
	getWindow().setDecorFitsSystemWindows(false);
	// Transparent, so the page can paint edge to edge; the icons' colour is
	// decided in bars().
	getWindow().setStatusBarColor(Color.TRANSPARENT);
	getWindow().setNavigationBarColor(Color.TRANSPARENT);
	root.setOnApplyWindowInsetsListener((v, insets) -> {
		// The keyboard is part of the union, so when it opens the bottom padding grows to its
		// height and the page shrinks above it.
		Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
			| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
		v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		boolean kb = insets.isVisible(WindowInsets.Type.ime());
		// The page's body class is changed only when the keyboard state flips, not on every inset
		// pass.
		if (kb != keyboardUp) {
			keyboardUp = kb;
			web.evaluateJavascript("document.body&&document.body.classList.toggle('kbd',"
				+ kb + ")", null);
		}
		// Consumed here, so the WebView inside does not apply the same insets a second time.
		return WindowInsets.CONSUMED;
	});
	// Sets the first background and bar icon colours from the system mode before the page has
	// reported its theme.
	bars();
}
}
