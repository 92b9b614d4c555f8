package app.velsarex.studyplanner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * A daily nudge to study, off by default.
 *
 * The notification text is constant, so nothing about the plan shows on the
 * lock screen. Whether today has been studied is checked at the moment the
 * alarm fires, not the moment it was set.
 */
public class Reminder extends BroadcastReceiver {

    private static final String CHANNEL = "reminders";
    private static final int ID = 1;
    private static final String PREFS = "reminder";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void set(Context c, boolean on, int h, int m) {
        // commit() writes before returning, so the schedule() call below reads the values just
        // set.
        prefs(c).edit().putBoolean("on", on).putInt("h", h).putInt("m", m).commit();
        schedule(c);
    }

    /** Written by the app whenever it refreshes, so the alarm has something to
     * check: the last day that was studied. */
    static void state(Context c, String studied, int cards) {
        // A null day is stored as an empty string, which never equals a formatted date, so the
        // reminder still fires.
        prefs(c).edit().putString("studied", studied == null ? "" : studied).commit();
    }

    /** Set the next occurrence. setWindow rather than setExact: a ten-minute
     * slack is fine for a reminder and needs no exact-alarm permission. */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The same request code, action and target each time make this match the alarm set
        // earlier, so cancel() removes it.
        PendingIntent pi = PendingIntent.getBroadcast(c, ID,
                new Intent(c, Reminder.class).setAction("app.velsarex.studyplanner.REMIND"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancel first, so switching off or changing the time never leaves an old alarm behind.
        am.cancel(pi);
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("on", false)) return;
        java.util.Calendar at = java.util.Calendar.getInstance();
        // Defaults to 18:00 when no time has been saved.
        at.set(java.util.Calendar.HOUR_OF_DAY, p.getInt("h", 18));
        at.set(java.util.Calendar.MINUTE, p.getInt("m", 0));
        at.set(java.util.Calendar.SECOND, 0);
        at.set(java.util.Calendar.MILLISECOND, 0);
        // A time already past, or less than a second away, moves to tomorrow. Set 18:00 at 18:30
        // and it fires tomorrow at 18:00. The margin makes the call from onReceive at alarm time
        // arm tomorrow, not now.
        if (at.getTimeInMillis() <= System.currentTimeMillis() + 1000)
            at.add(java.util.Calendar.DAY_OF_YEAR, 1);
        // The window starts at the set time, so 18:00 fires between 18:00 and 18:10.
        am.setWindow(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), 10 * 60 * 1000, pi);
    }

    private static String today() {
        // Locale.UK keeps the digits and format fixed whatever the device language. The stored day
        // must use the same yyyy-MM-dd form to compare equal.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.UK).format(new java.util.Date());
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String a = i.getAction();
        // Re-arm after things that cancel alarms: reboot, app update, time change.
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
                || Intent.ACTION_TIME_CHANGED.equals(a) || Intent.ACTION_TIMEZONE_CHANGED.equals(a)) {
            schedule(c);
            return;
        }
        SharedPreferences p = prefs(c);
        // Notifies only when the reminder is on and the stored day is not today.
        if (p.getBoolean("on", false) && !today().equals(p.getString("studied", "")))
            notify(c);
        // The alarm is one-shot, so every firing sets the next one.
        schedule(c);   // set tomorrow
    }

    static void notify(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on the first notification and reused after that.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Study reminder", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Once a day, at the time you set, if you haven't studied yet");
            nm.createNotificationChannel(ch);
        }
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
                        .setData(android.net.Uri.parse("velsarex://today")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        String text = "Today's session is ready. Twenty minutes is enough to make a start.";
        // Deliberately says nothing about what in particular.
        b.setSmallIcon(R.drawable.ic_stat_velsarex)
                .setContentTitle("Time to study")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open).setAutoCancel(true)
                .setColor(0xFF5D5FEF);
        // A SecurityException drops only this notification. onReceive still arms tomorrow's alarm
        // after this returns.
        try { nm.notify(ID, b.build()); } catch (SecurityException ignored) {}
    }
}
