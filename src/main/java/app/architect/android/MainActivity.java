package app.architect.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the web layer's host, with the reminder and widget plugins registered. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ReminderPlugin.class);
        registerPlugin(WidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
