/*
 * Robolectric tests that drive DailyReminders through the settings screen, the shadow alarm
 * manager, broadcasts and notification taps. Most tests first save CONFIG, in which only the
 * morning and tip slots are enabled, both at 12:00. The before hook moves the default zone so that
 * 12:00 is still ahead today. alarms() keys each pending alarm by its PendingIntent request code,
 * which the assertions treat as the slot number: 0 for morning and 3 for tip.
 */
package fr.obvatix.free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyRemindersTest {
    /**
     * The tip entry comes last, so replacing "12:00\"}}" changes only the tip's time and leaves
     * the morning slot at 12:00.
     */
    private static final String CONFIG = "{\"morning\":{\"enabled\":true,\"time\":\"12:00\"},"
            + "\"noon\":{\"enabled\":false,\"time\":\"12:30\"},\"evening\":{\"enabled\":false,\"time\":\"19:00\"},"
            + "\"tip\":{\"enabled\":true,\"time\":\"12:00\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Before public void justAfterMidnight() {
        // A zone where it is now between 00:00 and 01:00, so that every 12:00 slot is still ahead today.
        int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset cancels the current UTC hour. At 15:xx UTC the offset is +9, giving 00:xx
        // local time; at 05:xx UTC it is -5, again giving 00:xx. The offset always stays within
        // -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour <= 12 ? -hour : 24 - hour)));
    }
    /**
     * A TreeMap orders the slots by request code. Alarms that share a request code overwrite one
     * another, so at most one alarm per slot is kept.
     */
    private Map<Integer, ScheduledAlarm> alarms() {
        Map<Integer, ScheduledAlarm> bySlot = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            bySlot.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        return bySlot;
    }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static String section(ActivityController<MainActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.section)).getText().toString();
    }
    /**
     * Fires the notification's content intent the way a tap would, and returns the activity start
     * that this tap caused.
     */
    private Intent tap(int slot) throws Exception {
        notifications.getNotification(slot).contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void launch() {
        DailyReminders.save(app, CONFIG);
        notifications.setNotificationsEnabled(false);
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // With notifications off, launch creates two channels and requests POST_NOTIFICATIONS, but
        // it schedules no alarm. After notifications are switched on and the permission result
        // arrives, alarms exist for exactly slots 0 and 3.
        assertEquals(2, notifications.getNotificationChannels().size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(alarms().isEmpty());
        notifications.setNotificationsEnabled(true);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Set.of(0, 3), alarms().keySet());
    }

    @Test public void delivery() throws Exception {
        DailyReminders.save(app, CONFIG);
        DailyReminders.schedule(app, false);
        ScheduledAlarm morning = alarms().get(0);
        // The morning alarm's intent is copied now so that the same broadcast can be replayed
        // after it has already been delivered.
        Intent again = new Intent(shadowOf(morning.operation).getSavedIntent());
        // The tip's alarm no longer matches the config once its time (the last one) has moved.
        DailyReminders.save(app, CONFIG.replace("12:00\"}}", "12:15\"}}"));
        // The tip alarm still carries 12:00 while the config now says 12:15, so it fires without
        // posting anything. Only the morning notification appears.
        alarms().get(3).operation.send();
        morning.operation.send();
        // The alarm broadcasts are handled on the main looper, so nothing is posted until it is
        // drained.
        idle();
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals("Mes repas · Petit-déjeuner", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // A delivery records today's date under delivered-0 and re-arms slot 0 for 12:00 tomorrow
        // in the shifted default zone.
        assertEquals(LocalDate.now().toString(), DailyReminders.preferences(app).getString("delivered-0", ""));
        assertEquals(LocalDate.now().plusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                alarms().get(0).triggerAtTime);
        app.getSystemService(NotificationManager.class).cancelAll();
        // Replaying the same morning broadcast on the same day posts nothing, even after cancelAll
        // has emptied the tray.
        app.sendBroadcast(again);
        idle();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test public void bootRebuildsAlarms() {
        DailyReminders.save(app, CONFIG);
        // A boot broadcast alone, with no screen opened, recreates the alarms for the enabled
        // slots.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Set.of(0, 3), alarms().keySet());
    }

    @Test public void settingsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText config = activity.findViewById(R.id.config);
        // An empty store reads back as "{}".
        assertEquals("{}", config.getText().toString());
        config.setText(CONFIG.replace("\"time\":\"19:00\"", "\"time\":\"19:00\",\"note\":\"soupe\""));
        activity.findViewById(R.id.save).performClick();
        // The extra "note" key is dropped on save, so the stored text equals CONFIG exactly.
        assertEquals(CONFIG, DailyReminders.read(app));
        Map<Integer, ScheduledAlarm> saved = alarms();
        assertEquals(Set.of(0, 3), saved.keySet());
        // An hour of 24 is refused: a toast appears, and both the stored config and the morning
        // alarm time stay as they were.
        config.setText(CONFIG.replace("12:00", "24:00"));
        activity.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.refused), ShadowToast.getTextOfLatestToast());
        assertEquals(CONFIG, DailyReminders.read(app));
        assertEquals(saved.get(0).triggerAtTime, alarms().get(0).triggerAtTime);
    }

    @Test public void saveRules() {
        // Padding brings the text to 1025 characters, which is refused, while 1024 characters are
        // accepted at the end of the test. Refused texts also include a single-digit hour, an
        // unknown slot name, a missing time, and text that is not JSON.
        assertFalse(DailyReminders.save(app, CONFIG + " ".repeat(1025 - CONFIG.length())));
        assertFalse(DailyReminders.save(app, CONFIG.replace("19:00", "7:00")));
        assertFalse(DailyReminders.save(app, CONFIG.replace("\"noon\"", "\"lunch\"")));
        assertFalse(DailyReminders.save(app, CONFIG.replace(",\"time\":\"19:00\"", "")));
        assertFalse(DailyReminders.save(app, "morning=08:00"));
        assertEquals("{}", DailyReminders.read(app));
        assertTrue(DailyReminders.save(app, CONFIG + " ".repeat(1024 - CONFIG.length())));
    }

    @Test public void tapOpensSection() throws Exception {
        DailyReminders.save(app, CONFIG);
        DailyReminders.schedule(app, false);
        alarms().get(3).operation.send();
        alarms().get(0).operation.send();
        idle();
        String tip = String.valueOf(notifications.getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT));
        // The tip text is one of the quoted strings in the reminder-tips.json asset.
        assertTrue(new String(app.getAssets().open("reminder-tips.json").readAllBytes(), UTF_8).contains("\"" + tip + "\""));
        assertEquals("Conseils", section(Robolectric.buildActivity(MainActivity.class, tap(3)).setup()));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, tap(0)).setup();
        assertEquals("Aujourd’hui", section(screen));
        // A tap that reaches an already open screen switches its heading from today's section to
        // the tips section.
        screen.newIntent(tap(3));
        assertEquals("Conseils", section(screen));
    }
}
