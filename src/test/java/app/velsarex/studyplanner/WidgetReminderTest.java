/*
 * Robolectric tests that drive the home-screen widget and the daily study reminder through the
 * activity's page bridge (App.call), the widget's save method and the reminder's set method, then
 * read the results back from shadow AppWidgetManager, AlarmManager, NotificationManager and
 * started-activity records. The helpers build date keys and session JSON, which the widget tests
 * store under a day key and then check rendered rows, colours, strike-through and summary text
 * against. The reminder tests arm an alarm, fire it by hand, and check whether a notification
 * appears and a new alarm is left scheduled.
 */
package app.velsarex.studyplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 5 and 6: the home-screen widget and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class WidgetReminderTest {
    /**
     * Returns the local date offset days from now as yyyy-MM-dd, e.g. -1 for yesterday; adding to
     * DAY_OF_YEAR rolls over month and year ends, and Locale.UK keeps the digits and pattern fixed
     * whatever the device locale.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(c.getTime());
    }

    /**
     * Builds one session object by plain concatenation with no escaping, so callers must pass
     * strings without quotes or backslashes; the assertions show s and t joined as the row title,
     * m as minutes, d as the done flag and c as the dot colour.
     */
    private static String session(String s, String t, int m, boolean d, String c) {
        return "{\"s\":\"" + s + "\",\"t\":\"" + t + "\",\"m\":" + m + ",\"d\":" + d + ",\"c\":\"" + c + "\"}";
    }

    /**
     * Throws ClassCastException if the id does not resolve to a TextView inside the widget view.
     */
    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    // ---- 5 widget

    @Test public void widgetShowsTodaysPlanFromThePageAndOpensToday() {
        MainActivity a = App.launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
        assertEquals(false, App.call(a, "hasWidget"));
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        // Creating a widget instance is what flips hasWidget from false to true.
        assertEquals(true, App.call(a, "hasWidget"));
        // No plan has been saved yet, so the widget shows the setup prompt rather than a summary.
        assertEquals("Open Velsarex once to set up your plan", text(widgets.getViewFor(id), R.id.sub));

        // Minutes 30 + 35 + 30 = 95, which the summary renders as "about 1h 35"; only the first
        // session is done, giving "1 done"; the second carries an unparseable colour.
        String three = "[" + session("Maths", "Algebra", 30, true, "#ff0000") + "," + session("Art", "Colour", 35, false, "nope")
                + "," + session("Bio", "Cells", 30, false, "#00ff00") + "]";
        // Keying the sessions by day(0) makes them count as today's plan.
        App.call(a, "widgetData", "{\"streak\":3,\"days\":{\"" + day(0) + "\":" + three + "}}");
        View w = widgets.getViewFor(id);
        assertEquals("Today · " + new SimpleDateFormat("EEE d MMM", Locale.UK).format(new Date()), text(w, R.id.head));
        assertEquals("🔥 3", text(w, R.id.streak));
        assertEquals("3 sessions · about 1h 35 · 1 done", text(w, R.id.sub));
        assertEquals("✓", text(w, R.id.dot1));
        // A done row keeps its own colour on the tick mark.
        assertEquals(0xFFFF0000, ((TextView) w.findViewById(R.id.dot1)).getCurrentTextColor());
        assertEquals("Maths: Algebra", text(w, R.id.title1));
        assertTrue((((TextView) w.findViewById(R.id.title1)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("30 min", text(w, R.id.mins1));
        assertEquals("●", text(w, R.id.dot2));
        // The unparseable "nope" colour ends up as this fixed colour.
        assertEquals(0xFF5D5FEF, ((TextView) w.findViewById(R.id.dot2)).getCurrentTextColor());
        assertEquals("Art: Colour", text(w, R.id.title2));
        assertEquals(0, ((TextView) w.findViewById(R.id.title2)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // With only three sessions the fourth row and the overflow label stay hidden.
        assertEquals(View.GONE, w.findViewById(R.id.row4).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.more).getVisibility());

        w.findViewById(R.id.widget).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("velsarex://today", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void widgetSummariesForFullEmptyAndStaleDays() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        StringBuilder six = new StringBuilder("[");
        // Six sessions, of which only i = 0 and 1 are done.
        for (int i = 0; i < 6; i++) six.append(i > 0 ? "," : "").append(session("S" + i, "t", 10, i < 2, "#123456"));
        TodayWidget.save(app, "{\"streak\":0,\"days\":{\"" + day(0) + "\":" + six + "]}}");
        View w = widgets.getViewFor(id);
        // A streak of 0 is shown as blank, not "🔥 0".
        assertEquals("", text(w, R.id.streak));
        assertEquals(View.VISIBLE, w.findViewById(R.id.row4).getVisibility());
        // Four rows are shown, so 6 - 4 = 2 sessions spill into "+2 more".
        assertEquals("+2 more", text(w, R.id.more));

        String two = "[" + session("A", "x", 20, true, "#123456") + "," + session("B", "y", 25, true, "#123456") + "]";
        TodayWidget.save(app, "{\"streak\":1,\"days\":{\"" + day(0) + "\":" + two + "}}");
        // When every session is done the summary switches to the congratulation text.
        assertEquals("All 2 done. Nice work.", text(widgets.getViewFor(id), R.id.sub));
        TodayWidget.save(app, "{\"streak\":1,\"days\":{\"" + day(0) + "\":[]}}");
        assertEquals("Nothing planned today. Rest, or tap to revise anyway.", text(widgets.getViewFor(id), R.id.sub));
        // Only yesterday's key is present, so the data is treated as stale: the streak is blanked
        // and the rows are hidden.
        TodayWidget.save(app, "{\"streak\":4,\"days\":{\"" + day(-1) + "\":" + two + "}}");
        assertEquals("Open Velsarex to bring the plan up to date", text(widgets.getViewFor(id), R.id.sub));
        assertEquals("", text(widgets.getViewFor(id), R.id.streak));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.row1).getVisibility());
    }

    @Test public void pinWidgetAsksTheLauncherOnlyWhereItCan() {
        MainActivity a = App.launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
        // pinWidget reports whether the launcher supports pin requests, returning false and true
        // to match the shadow's flag.
        widgets.setRequestPinAppWidgetSupported(false);
        assertEquals(false, App.call(a, "pinWidget"));
        widgets.setRequestPinAppWidgetSupported(true);
        assertEquals(true, App.call(a, "pinWidget"));
    }

    // ---- 6 reminder

    @Test public void reminderIsArmedFiresUnlessStudiedAndReArms() throws Exception {
        MainActivity a = App.launch();
        AlarmManager am = a.getSystemService(AlarmManager.class);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Calendar soon = Calendar.getInstance();
        // Two hours ahead; near midnight this rolls into tomorrow, yet the alarm is still at most
        // two hours away.
        soon.add(Calendar.HOUR_OF_DAY, 2);
        int h = soon.get(Calendar.HOUR_OF_DAY), m = soon.get(Calendar.MINUTE);
        App.call(a, "setReminder", true, h, m);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is a windowed RTC_WAKEUP alarm allowed to fire within 10 × 60 × 1000 = 600000
        // ms.
        assertEquals(10 * 60 * 1000, alarm.getWindowLengthMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(h, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(m, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 2 * 3600_000);

        // Turning the reminder on requests POST_NOTIFICATIONS, and until that is granted the
        // reminder state reports allowed as false.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        JSONObject state = new JSONObject((String) App.call(a, "reminder"));
        assertEquals(true, state.getBoolean("on"));
        assertEquals(h, state.getInt("h"));
        assertEquals(false, state.getBoolean("allowed"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivering a granted result makes the activity notify the page through the script
        // checked below.
        a.onRequestPermissionsResult(42, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("window.__zxReminderChanged&&window.__zxReminderChanged()", App.lastScript(a));
        assertEquals(true, new JSONObject((String) App.call(a, "reminder")).getBoolean("allowed"));

        // State dated yesterday, so firing the alarm must post the "Time to study" notification.
        App.call(a, "reminderState", day(-1), 2);
        shadowOf(am).fireAlarm(alarm);
        App.idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Time to study", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("velsarex://today", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Exactly one alarm remains after firing, which shows the receiver re-armed the reminder
        // for the next day.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();

        nm.cancelAll();
        // State dated today: firing must post nothing but still leave one alarm armed.
        App.call(a, "reminderState", day(0), 0);
        shadowOf(am).fireAlarm(next);
        App.idle();
        assertEquals(List.of(), shadowOf(nm).getAllNotifications());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // Switching off clears every scheduled alarm.
        App.call(a, "setReminder", false, h, m);
        assertEquals(List.of(), shadowOf(am).getScheduledAlarms());
    }

    @Test public void reminderTimePastTodayWaitsForTomorrowAndSystemEventsReArm() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        Calendar past = Calendar.getInstance();
        // One minute in the past has already gone today, so the next trigger lands tomorrow,
        // roughly 23h59 ahead, inside the 23 to 24 hour window.
        past.add(Calendar.MINUTE, -1);
        Reminder.set(app, true, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        long ahead = shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 23 * 3600_000L && ahead <= 24 * 3600_000L);

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Clearing the alarms first means the count of one can only come from the broadcast
            // re-arming the reminder.
            am.cancelAll();
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            App.idle();
            assertEquals(action, 1, shadowOf(am).getScheduledAlarms().size());
        }
    }

    @Test public void notificationSettingsOpenThisAppsPage() {
        MainActivity a = App.launch();
        App.call(a, "notificationSettings");
        Intent i = shadowOf(a).getNextStartedActivity();
        // The settings intent must point at this app's own notification page by package name.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("app.velsarex.studyplanner", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
