package app.architect.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms every stored reminder, since armed alarms do not survive a reboot. */
public class ReminderBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This also posts reminders missed within the last two hours and drops older ones.
        ReminderStore.rearmAll(context);
    }
}
