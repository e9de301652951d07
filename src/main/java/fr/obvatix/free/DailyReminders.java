/*
 * Keeps a daily notification schedule for three meal slots and one tip slot, stored as JSON in
 * private shared preferences, and posts each reminder when its alarm fires. save validates and
 * rewrites the configuration, and schedule arms or cancels one exact alarm per slot. onReceive
 * checks that a fired alarm still matches the current time and date, posts the notification,
 * records the day as delivered and arms the next day. The per-slot "delivered-<index>" date keeps
 * a slot from firing twice on one day.
 */
package fr.obvatix.free;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DailyReminders extends BroadcastReceiver {
    private static final String ACTION = "fr.obvatix.free.DAILY_REMINDER";
    static final String DESTINATION = "reminderDestination";
    private static final String MEALS = "meal_reminders";
    private static final String TIPS = "daily_tips";
    /**
     * A slot's index here is also its TITLES entry, alarm request code and notification id, and
     * the last entry is the tip slot.
     */
    private static final String[] SLOTS = {"morning", "noon", "evening", "tip"};
    private static final String[] TITLES = {"Petit-déjeuner", "Déjeuner", "Dîner", "Astuce du jour"};

    static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences("daily-reminders", Context.MODE_PRIVATE);
    }
    static String read(Context c) {
        return preferences(c).getString("config", "{}");
    }
    /**
     * Returns false without writing unless the text is at most 1024 characters and every slot has
     * a boolean "enabled" and a "time" from 00:00 to 23:59. Only those two fields are copied, so
     * extra keys are dropped, and commit reports whether the write succeeded.
     */
    static boolean save(Context c, String raw) {
        if (raw == null || raw.length() > 1024) return false;
        try {
            JSONObject source = new JSONObject(raw), value = new JSONObject();
            for (String slot : SLOTS) {
                JSONObject item = source.getJSONObject(slot);
                String time = item.getString("time");
                if (!time.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) return false;
                value.put(slot, new JSONObject().put("enabled", item.getBoolean("enabled")).put("time", time));
            }
            return preferences(c).edit().putString("config", value.toString()).commit();
        } catch (JSONException e) { return false; }
    }
    /**
     * Gives null for a disabled or missing slot, a missing time, or an unparseable configuration,
     * so callers treat all of these as off.
     */
    private static String time(Context c, int i) {
        try {
            JSONObject item = new JSONObject(read(c)).optJSONObject(SLOTS[i]);
            return item != null && item.optBoolean("enabled") ? item.optString("time", null) : null;
        } catch (JSONException e) { return null; }
    }
    static boolean hasEnabled(Context c) {
        for (int i = 0; i < SLOTS.length; i++) if (time(c, i) != null) return true;
        return false;
    }
    static void createChannels(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(MEALS, "Rappels de repas", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(TIPS, "Astuce du jour", NotificationManager.IMPORTANCE_DEFAULT));
    }
    static boolean allowed(Context c) {
        return c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
    /**
     * The request code is the slot index, and extras play no part in matching, so a FLAG_NO_CREATE
     * lookup with null extras finds the slot's pending alarm, while FLAG_UPDATE_CURRENT replaces
     * its time and date extras.
     */
    private static PendingIntent alarm(Context c, int i, int flags, String time, String date) {
        Intent intent = new Intent(c, DailyReminders.class).setAction(ACTION)
                .putExtra("slot", i).putExtra("time", time).putExtra("date", date);
        return PendingIntent.getBroadcast(c, i, intent, PendingIntent.FLAG_IMMUTABLE | flags);
    }
    /**
     * When notifications are blocked, every slot counts as off and its alarm is removed. With
     * replace false, only slots without a pending alarm are armed.
     */
    static void schedule(Context c, boolean replace) {
        AlarmManager manager = c.getSystemService(AlarmManager.class);
        boolean allowed = allowed(c);
        for (int i = 0; i < SLOTS.length; i++) {
            String time = allowed ? time(c, i) : null;
            PendingIntent existing = alarm(c, i, PendingIntent.FLAG_NO_CREATE, null, null);
            if (time == null) {
                // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return
                // null, so the slot counts as unarmed.
                if (existing != null) { manager.cancel(existing); existing.cancel(); }
            } else if (replace || existing == null) scheduleNext(c, i, time);
        }
    }
    private static void scheduleNext(Context c, int i, String time) {
        ZonedDateTime now = ZonedDateTime.now(); LocalTime value = LocalTime.parse(time);
        ZonedDateTime target = now.toLocalDate().atTime(value).atZone(now.getZone());
        String delivered = preferences(c).getString("delivered-" + i, "");
        // For example, at 12:30 a 08:00 slot has already passed and moves to tomorrow, and a 19:00
        // slot already delivered today also moves to tomorrow.
        if (!target.isAfter(now) || target.toLocalDate().toString().equals(delivered))
            target = now.toLocalDate().plusDays(1).atTime(value).atZone(now.getZone());
        c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                target.toInstant().toEpochMilli(), alarm(c, i, PendingIntent.FLAG_UPDATE_CURRENT,
                time, target.toLocalDate().toString()));
    }
    @Override public void onReceive(Context c, Intent intent) {
        // Any intent other than the reminder action re-arms every enabled slot.
        if (!ACTION.equals(intent.getAction())) { schedule(c, true); return; }
        int i = intent.getIntExtra("slot", -1);
        if (i < 0 || i >= SLOTS.length || !allowed(c)) return;
        String time = time(c, i);
        // An alarm whose slot has since been disabled or given a new time returns here without
        // arming another alarm.
        if (time == null || !time.equals(intent.getStringExtra("time"))) return;
        String day = ZonedDateTime.now().toLocalDate().toString();
        SharedPreferences preferences = preferences(c);
        // Posts only when the alarm was meant for today and the slot has not already been
        // delivered today. The day is recorded only when posting succeeds.
        if (day.equals(intent.getStringExtra("date")) && !day.equals(preferences.getString("delivered-" + i, ""))
                && post(c, i)) preferences.edit().putString("delivered-" + i, day).apply();
        // Because the delivered day or a past time pushes the target forward, this arms tomorrow's
        // alarm.
        scheduleNext(c, i, time);
    }
    private static boolean post(Context c, int i) {
        boolean tip = i == SLOTS.length - 1;
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(DESTINATION, tip ? "advice" : "today");
        // The per-slot request code keeps the content intents of different slots from replacing
        // each other.
        PendingIntent pending = PendingIntent.getActivity(c, i, open, PendingIntent.FLAG_IMMUTABLE);
        String text = tip ? randomTip(c) : "Un moment pour noter ton repas, si tu en as envie.";
        try {
            c.getSystemService(NotificationManager.class).notify(i,
                    new Notification.Builder(c, tip ? TIPS : MEALS)
                    .setSmallIcon(R.drawable.ic_notification_bowl).setContentTitle(c.getString(R.string.app_name) + " · " + TITLES[i])
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(pending).setAutoCancel(true).build());
            return true;
        } catch (SecurityException e) { return false; }
    }
    private static String randomTip(Context c) {
        try (InputStream input = c.getAssets().open("reminder-tips.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int n;
            while ((n = input.read(buffer)) != -1) bytes.write(buffer, 0, n);
            JSONArray tips = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            int count = tips.length();
            // An empty tip list gets the same fallback text as an unreadable asset.
            if (count == 0) return "Une idée t’attend dans l’onglet Conseils.";
            SharedPreferences p = preferences(c); int last = p.getInt("last-tip", -1);
            // For example, with count 5 and last 2, the offset 1 to 4 gives 3 to 6, and mod 5 that
            // is 3, 4, 0 or 1, never 2.
            Random random = new Random();
            // Pick a tip different from the previous one when possible.
            int index = count > 1 && last >= 0 && last < count
                    ? (last + 1 + random.nextInt(count - 1)) % count
                    : random.nextInt(count);
            // Storing the chosen index lets the next call avoid repeating it.
            p.edit().putInt("last-tip", index).apply(); return tips.getString(index);
        } catch (IOException | JSONException e) { return "Une idée t’attend dans l’onglet Conseils."; }
    }
}
