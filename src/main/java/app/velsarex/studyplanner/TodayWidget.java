/*
 * Draws today's study sessions, a streak and a summary line onto a home-screen widget from a JSON
 * string kept in the "widget" preferences. save() stores that string and calls refresh();
 * refresh() and the system's onUpdate() both rebuild the whole view with build(). build() rereads
 * the preferences each time, so the stored string is the only state shared between the app and
 * redraws. The JSON holds an optional "streak" number and a "days" object keyed by yyyy-MM-dd,
 * each value an array of session objects read through the fields s, t, m, d and c.
 */
package app.velsarex.studyplanner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Today's sessions on the home screen.
 *
 * The app hands over what it decided through save(); the widget only shows it.
 */
public class TodayWidget extends AppWidgetProvider {

    /**
     * These four parallel arrays map row slot i to its row, dot, title and minutes views, and
     * their length of four caps how many sessions are drawn.
     */
    private static final int[] ROW = {R.id.row1, R.id.row2, R.id.row3, R.id.row4};
    private static final int[] DOT = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4};
    private static final int[] TITLE = {R.id.title1, R.id.title2, R.id.title3, R.id.title4};
    private static final int[] MINS = {R.id.mins1, R.id.mins2, R.id.mins3, R.id.mins4};

    /**
     * The string is stored unparsed; JSON that fails to parse only shows up later in build(), as a
     * day with nothing planned.
     */
    static void save(Context c, String json) {
        c.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putString("data", json).commit();
        refresh(c);
    }

    /** Redraw every instance on the screen, if there are any. */
    static void refresh(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, TodayWidget.class));
        // With no widget placed the id array is empty and no view is built.
        if (ids.length > 0) mgr.updateAppWidget(ids, build(c));
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        mgr.updateAppWidget(ids, build(c));
    }

    private static RemoteViews build(Context c) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);
        v.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(c, 7,
                new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
                        .setData(android.net.Uri.parse("velsarex://today")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The date is computed here, not taken from the saved data.
        v.setTextViewText(R.id.head, "Today · " + new java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.UK)
                .format(new java.util.Date()));
        // Every row and the overflow label start hidden, and the loop below makes a row visible
        // only when it fills it.
        for (int id : ROW) v.setViewVisibility(id, android.view.View.GONE);
        v.setViewVisibility(R.id.more, android.view.View.GONE);

        org.json.JSONObject d = null;
        SharedPreferences sp = c.getSharedPreferences("widget", Context.MODE_PRIVATE);
        String raw = sp.getString("data", null);
        int streak = 0;
        org.json.JSONArray s = null;
        try {
            d = raw != null ? new org.json.JSONObject(raw) : null;
            if (d != null) streak = d.optInt("streak", 0);
            // Check the saved data covers today, or a widget kept alive past
            // midnight shows yesterday's work as today's.
            if (d != null) {
                // A missing "days" object makes getJSONObject throw; the catch swallows it and
                // leaves s null, so the widget reads as nothing planned.
                org.json.JSONObject days = d.getJSONObject("days");
                String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.UK)
                        .format(new java.util.Date());
                s = days.optJSONArray(today);
                // has() is checked rather than s, so a today key with a non-array value counts as
                // covered and falls through to the nothing-planned text.
                if (!days.has(today)) {
                    v.setTextViewText(R.id.sub, "Open Velsarex to bring the plan up to date");
                    v.setTextViewText(R.id.streak, "");
                    // Returning here leaves the streak blank and every row hidden.
                    return v;
                }
            }
        } catch (Exception ignored) {}
        // For example, a streak of 3 shows "🔥 3", while 0 or a missing value shows nothing.
        v.setTextViewText(R.id.streak, streak > 0 ? "🔥 " + streak : "");

        if (raw == null) {
            v.setTextViewText(R.id.sub, "Open Velsarex once to set up your plan");
        } else if (s == null || s.length() == 0) {
            v.setTextViewText(R.id.sub, "Nothing planned today. Rest, or tap to revise anyway.");
        } else {
            int done = 0, mins = 0;
            // Entries that are not objects add nothing to done or minutes but still count in n
            // below.
            for (int i = 0; i < s.length(); i++) {
                org.json.JSONObject r = s.optJSONObject(i);
                if (r == null) continue;
                if (r.optBoolean("d")) done++;
                mins += r.optInt("m");
            }
            int n = s.length();
            // For example, three sessions of 20, 25 and 30 minutes with one done give "3 sessions
            // · about 1h 15 · 1 done", and all three done give "All 3 done. Nice work.".
            v.setTextViewText(R.id.sub, done == n ? "All " + n + " done. Nice work."
                    : n + " session" + (n == 1 ? "" : "s") + " · about " + fmt(mins)
                    + (done > 0 ? " · " + done + " done" : ""));
            for (int i = 0; i < Math.min(n, ROW.length); i++) {
                org.json.JSONObject r = s.optJSONObject(i);
                if (r == null) continue;
                boolean dn = r.optBoolean("d");
                v.setViewVisibility(ROW[i], android.view.View.VISIBLE);
                v.setTextViewText(DOT[i], dn ? "✓" : "●");
                int tc;
                // A missing or unparseable colour string falls back to the same default colour.
                try { tc = android.graphics.Color.parseColor(r.optString("c", "#5d5fef")); }
                catch (Exception e) { tc = 0xFF5D5FEF; }
                v.setTextColor(DOT[i], tc);
                String title = r.optString("s");
                // The title reads "s: t" when s is non-empty, and just t otherwise.
                v.setTextViewText(TITLE[i], (title.isEmpty() ? "" : title + ": ") + r.optString("t"));
                // setPaintFlags replaces every flag, so anti-aliasing is set in both cases and
                // strike-through is added only for done sessions.
                v.setInt(TITLE[i], "setPaintFlags", dn
                        ? android.graphics.Paint.STRIKE_THRU_TEXT_FLAG | android.graphics.Paint.ANTI_ALIAS_FLAG
                        : android.graphics.Paint.ANTI_ALIAS_FLAG);
                v.setTextViewText(MINS[i], r.optInt("m") + " min");
            }
            // For example, six sessions show four rows and "+2 more".
            if (n > ROW.length) {
                v.setViewVisibility(R.id.more, android.view.View.VISIBLE);
                v.setTextViewText(R.id.more, "+" + (n - ROW.length) + " more");
            }
        }
        return v;
    }

    /**
     * Under 60 minutes the result is "45 min"; otherwise it is hours plus a two-digit remainder,
     * so 60 gives "1h" and 125 gives "2h 05".
     */
    private static String fmt(int m) {
        if (m < 60) return m + " min";
        return (m / 60) + "h" + (m % 60 == 0 ? "" : " " + String.format(java.util.Locale.UK, "%02d", m % 60));
    }
}
