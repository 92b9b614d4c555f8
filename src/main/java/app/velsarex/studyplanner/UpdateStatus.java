package app.velsarex.studyplanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the installer's status broadcast on to the Updater. */
public class UpdateStatus extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // No handling here. Every status intent goes straight to the Updater.
        Updater.get(c).installer(i);
    }
}
