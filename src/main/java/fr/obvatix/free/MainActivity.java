/*
 * Settings screen for the daily reminders: it loads the stored config into an editable text field,
 * and Save passes the text to DailyReminders.save, which either refuses it (a toast appears and
 * nothing else changes) or accepts it, after which alarms are rescheduled and notification
 * permission is asked for. A heading shows which section a tapped reminder points to, both at
 * launch and when a later tap reaches the running screen. On Android 13 and later, permission is
 * requested only when DailyReminders.hasEnabled holds and DailyReminders.allowed does not.
 */
package fr.obvatix.free;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        show(getIntent());
        EditText config = findViewById(R.id.config);
        config.setText(DailyReminders.read(this));
        findViewById(R.id.save).setOnClickListener(v -> {
            if (!DailyReminders.save(this, config.getText().toString())) {
                Toast.makeText(this, R.string.refused, Toast.LENGTH_SHORT).show();
                return;
            }
            DailyReminders.schedule(this, true);
            askPermission();
        });
        DailyReminders.createChannels(this);
        askPermission();
        DailyReminders.schedule(this, false);
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent instead of the tap
        // that brought this screen back.
        setIntent(intent);
        show(intent);
    }
    // A tapped reminder names its section: "advice" for the daily tip, anything else is today's.
    private void show(Intent intent) {
        boolean advice = "advice".equals(intent.getStringExtra(DailyReminders.DESTINATION));
        ((TextView) findViewById(R.id.section)).setText(advice ? R.string.advice : R.string.today);
    }
    private void askPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && DailyReminders.hasEnabled(this) && !DailyReminders.allowed(this))
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    /**
     * The request code and grant results are ignored, so alarms are rescheduled after any answer,
     * whether a grant or a denial.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        DailyReminders.schedule(this, true);
    }
}
