/*
 * Schedules local notifications through AlarmManager so that they fire even when the app is
 * closed, and shows them when the system delivers the broadcast back to this receiver. programar
 * stores each pending notice in private preferences as JSON under its id and then sets the alarm,
 * cancelar undoes both, and onReceive removes the entry once it has fired. reprogramarTodo reads
 * the stored entries back and schedules them again. Notices are always identified by the caller's
 * id string.
 */
package com.dralalor.automatch;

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

import org.json.JSONObject;

/**
 * Avisos locales del app. Andan con el app cerrado porque es el sistema el que
 * dispara el broadcast. Cada aviso pendiente vive guardado en preferencias
 * para poder volver a programarlo con {@link #reprogramarTodo}.
 */
public class Avisos extends BroadcastReceiver {

    /**
     * Channel id used both when the channel is created and when the notification is built on API
     * 26+.
     */
    static final String CANAL = "vencimientos";
    private static final String PREFS = "avisos";

    /** Crea el canal en Android 8+. Se llama desde el app y desde el disparo. */
    static void crearCanal(Context c) {
        // Channels exist only from API 26; creating one that already exists again does no harm, so
        // both callers can call this freely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(
                CANAL, c.getString(R.string.canal), NotificationManager.IMPORTANCE_DEFAULT);
            c.getSystemService(NotificationManager.class).createNotificationChannel(canal);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The request code is id.hashCode(), so the same id always yields the same PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes its extras, so rescheduling an id replaces its alarm instead
     * of adding another.
     */
    private static PendingIntent pi(Context c, String id, String titulo, String texto) {
        Intent i = new Intent(c, Avisos.class)
            .putExtra("id", id).putExtra("titulo", titulo).putExtra("texto", texto);
        return PendingIntent.getBroadcast(c, id.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Programa (o reprograma) el aviso. id repetido reemplaza al anterior. */
    static void programar(Context c, String id, String titulo, String texto, long cuandoMs) {
        if (cuandoMs < System.currentTimeMillis()) return;  // Ya pasó: no se programa.
        try {
            // Short keys t, x and w hold title, text and trigger time; reprogramarTodo reads them
            // back.
            JSONObject o = new JSONObject()
                .put("t", titulo).put("x", texto).put("w", cuandoMs);
            prefs(c).edit().putString(id, o.toString()).apply();
        } catch (Exception ignorado) {}
        // If the JSON step fails, the alarm is still set but is not stored, so reprogramarTodo
        // will not restore it.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // allowWhileIdle: dispara aunque el celular esté en modo ahorro profundo.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuandoMs, pi(c, id, titulo, texto));
    }

    static void cancelar(Context c, String id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Alarm matching ignores extras, so empty title and text still find the alarm that
        // programar set for this id.
        am.cancel(pi(c, id, "", ""));
        prefs(c).edit().remove(id).apply();
    }

    /** Vuelve a programar todo lo pendiente. */
    static void reprogramarTodo(Context c) {
        SharedPreferences p = prefs(c);
        for (String id : p.getAll().keySet()) {
            try {
                // A missing "w" reads as 0, which programar treats as already past and skips.
                JSONObject o = new JSONObject(p.getString(id, "{}"));
                programar(c, id, o.optString("t"), o.optString("x"), o.optLong("w"));
            } catch (Exception ignorado) {}
        }
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // Al reiniciar, el sistema olvidó las alarmas: se vuelven a programar.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) { reprogramarTodo(c); return; }
        crearCanal(c);
        String id = i.getStringExtra("id");
        // Removed before showing, so a later reprogramarTodo does not schedule a notice that has
        // already fired.
        if (id != null) prefs(c).edit().remove(id).apply();  // Ya disparó: sale de la lista.
        PendingIntent abrir = PendingIntent.getActivity(c, 0,
            new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(c, CANAL)
            : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_noti)
         .setContentTitle(i.getStringExtra("titulo"))
         .setContentText(i.getStringExtra("texto"))
         .setStyle(new Notification.BigTextStyle().bigText(i.getStringExtra("texto")))
         .setAutoCancel(true)
         .setContentIntent(abrir);
        try {
            c.getSystemService(NotificationManager.class).notify(
                id != null ? id.hashCode() : 1, b.build());
        } catch (SecurityException sinPermisoDeAvisos) {
            // El usuario negó el permiso de notis: no las puede mostrar.
        }
    }
}
