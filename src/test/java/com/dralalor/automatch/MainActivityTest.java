/*
 * Robolectric tests for MainActivity that drive it the way its page and the system would, through
 * the WebView it shows, its clients and the JavaScript bridge. Each test gets a freshly built
 * activity, because JUnit makes a new instance per test method, so fields hold no state between
 * tests. Bridge calls go through pedir, which invokes the bridge's pedir with the fixed id p1 and
 * drains the main looper. It then reads the reply back from the last JavaScript the WebView
 * evaluated. Replies that wait on a permission or activity result are completed by feeding results
 * through the shadow activity and reading respuesta again.
 */
package com.dralalor.automatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Building with setup() runs create, start and resume, so the WebView is already in place and
     * has loaded its first page.
     */
    private MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    private WebView web = webDe(act);
    private ShadowWebView sw = shadowOf(web);
    /**
     * A trigger time one hour ahead, 3,600,000 ms past now, so alarms set for it are still in the
     * future.
     */
    private long enUnaHora = System.currentTimeMillis() + 3_600_000;

    // ── Ayudantes: el puente como lo llama la página, y la respuesta que le vuelve ──
    /** El WebView que la actividad puso como contenido. */
    private static WebView webDe(Activity a) {
        // Reads the first child of the content frame, which is where setContentView placed the
        // WebView.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The reply may be null when the action is still waiting, for example on a permission dialog;
     * the looper is drained first so posted work has run.
     */
    private JSONObject pedir(String accion, String args) throws Exception {
        ((MainActivity.Puente) sw.getJavascriptInterface("AndroidCelu")).pedir("p1", accion, args);
        shadowOf(Looper.getMainLooper()).idle();
        return respuesta();
    }

    private JSONObject respuesta() throws Exception {
        // Only a call to __celuRespuesta for id p1 counts as a reply; any other last script yields
        // null.
        String js = sw.getLastEvaluatedJavascript(), pre = "window.__celuRespuesta(\"p1\",";
        if (js == null || !js.startsWith(pre)) return null;
        // The second argument is a JSON string literal, so wrapping it in brackets and reading
        // element 0 unescapes it before parsing. For example, a payload of "{\"dato\":true}"
        // followed by ")" becomes the array ["{\"dato\":true}"], and then the object
        // {"dato":true}; length minus one drops the closing parenthesis.
        return new JSONObject(new JSONArray("[" + js.substring(pre.length(), js.length() - 1) + "]").getString(0));
    }

    private static WebResourceRequest pedido(String url) {
        // The proxy answers every method call with the same parsed Uri, which is the value getUrl
        // needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (o, m, a) -> Uri.parse(url));
    }

    /** Contesta el diálogo de permisos por el camino del sistema: el resultado de la actividad. */
    private void contestarPermiso(boolean si) {
        // Robolectric delivers a permission request as an activity started for result, carrying
        // the requested names as an extra.
        Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
        String[] nombres = pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting before the result arrives matters because the activity may check the permission
        // again when the result comes in.
        if (si) shadowOf(act.getApplication()).grantPermissions(nombres);
        // A result code of 0 means granted and -1 means denied, matching PERMISSION_GRANTED and
        // PERMISSION_DENIED.
        shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nombres)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{si ? 0 : -1}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
    }

    private SharedPreferences guardados() {
        // The activity keeps scheduled reminders in the preferences file named avisos, keyed by
        // reminder id.
        return act.getSharedPreferences("avisos", Context.MODE_PRIVATE);
    }

    private List<Notification> notis() {
        return shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    // ── Los trabajos ──
    @Test public void arrancaConLaPaginaYElCanal() {
        assertEquals(MainActivity.ORIGEN + "www/index.html", sw.getLastLoadedUrl());
        assertEquals(act.getString(R.string.canal), act.getSystemService(NotificationManager.class)
            .getNotificationChannel("vencimientos").getName());
    }

    @Test public void sirveWwwDesdeAssets() throws Exception {
        WebResourceResponse r = sw.getWebViewClient().shouldInterceptRequest(web,
            pedido(MainActivity.ORIGEN + "www/index.html?v=2"));
        assertEquals("text/html", r.getMimeType());
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/www/index.html")),
            r.getData().readAllBytes());
        assertEquals(404, sw.getWebViewClient().shouldInterceptRequest(web,
            pedido(MainActivity.ORIGEN + "www/nada.js")).getStatusCode());
    }

    @Test public void losLinksDeAfueraSeAbrenAfuera() {
        // Returning true means the WebView does not load the link itself; instead the activity
        // starts an ACTION_VIEW intent.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, pedido("https://otro.example/x")));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://otro.example/x", i.getDataString());
        // Addresses under the app's own origin return false, so the WebView keeps handling them.
        assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(web, pedido(MainActivity.ORIGEN + "www/a.html")));
    }

    @Test public void capacidadesYVersion() throws Exception {
        // The capability list is compared as an exact string, so the order of the names matters.
        assertEquals("[\"avisos\",\"foto\",\"compartir\",\"vibrar\",\"archivo\",\"link\",\"version\"]",
            ((MainActivity.Puente) sw.getJavascriptInterface("AndroidCelu")).capacidades());
        JSONObject d = pedir("version", null).getJSONObject("dato");
        assertEquals("android", d.getString("app"));
        assertEquals("1.0", d.getString("nombre"));
    }

    @Test public void linkTiendaYCompartir() throws Exception {
        // The bridge answers abrirLink with dato true after starting the view intent.
        assertTrue(pedir("abrirLink", "{\"url\":\"https://a.example/\"}").getBoolean("dato"));
        assertEquals("https://a.example/", shadowOf(act).getNextStartedActivity().getDataString());
        pedir("abrirTienda", "{}");
        assertEquals("market://details?id=com.dralalor.automatch",
            shadowOf(act).getNextStartedActivity().getDataString());
        pedir("compartir", "{\"texto\":\"Mirá\",\"url\":\"https://b.example/\",\"titulo\":\"T\"}");
        // The share intent arrives wrapped in a chooser, under EXTRA_INTENT, and joins texto and
        // url with a single space.
        Intent s = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mirá https://b.example/", s.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", s.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test public void vibrar() throws Exception {
        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        pedir("vibrar", "{}");
        // When the request gives no ms, the vibration lasts 30 ms.
        assertEquals(30, shadowOf(v).getMilliseconds());
        pedir("vibrar", "{\"ms\":200}");
        assertEquals(200, shadowOf(v).getMilliseconds());
    }

    @Test public void ubicacionConPermisoDaLaMasNueva() throws Exception {
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        Location vieja = new Location(LocationManager.GPS_PROVIDER), nueva = new Location(LocationManager.NETWORK_PROVIDER);
        vieja.setTime(1000); vieja.setLatitude(1);
        nueva.setTime(2000); nueva.setLatitude(-34.6); nueva.setLongitude(-58.4); nueva.setAccuracy(20);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, vieja);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, nueva);
        // No reply arrives yet, because the action waits for the coarse location permission.
        assertNull(pedir("ubicacion", "{}"));
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION,
            shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        contestarPermiso(true);
        JSONObject d = respuesta().getJSONObject("dato");
        // The network fix wins because its time of 2000 is newer than the GPS fix at 1000,
        // whatever the provider.
        assertEquals(-34.6, d.getDouble("lat"), 1e-9);
        assertEquals(-58.4, d.getDouble("lon"), 1e-9);
        assertEquals(20, d.getDouble("precision"), 1e-9);
    }

    @Test public void ubicacionNegadaOSinPunto() throws Exception {
        pedir("ubicacion", "{}");
        contestarPermiso(false);
        assertEquals("Sin permiso de ubicación", respuesta().getString("error"));
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission granted but no known location, the reply comes at once with an
        // error.
        assertEquals("No hay ubicación todavía", pedir("ubicacion", "{}").getString("error"));
    }

    @Test public void fotoAchicadaOCancelada() throws Exception {
        pedir("foto", "{}");
        Intent ch = shadowOf(act).peekNextStartedActivityForResult().intent;
        // A single chooser offers both the gallery, through GET_CONTENT, and the camera, as an
        // initial intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
            ((Intent) ch.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2560 by 1600 image is expected back at 1280 by 800, half on each side with the 16:10
        // ratio kept, and encoded as JPEG.
        Bitmap.createBitmap(2560, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri u = Uri.parse("content://fotos/1");
        shadowOf(act.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(act).receiveResult(ch, Activity.RESULT_OK, new Intent().setData(u));
        JSONObject r = null;
        // The reply arrives asynchronously, so the loop sleeps and drains the looper up to 200
        // times at 20 ms, about 4 seconds. If no reply arrives, r stays null and the next line
        // fails.
        for (int i = 0; i < 200 && r == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            r = respuesta();
        }
        String dato = r.getString("dato"), pre = "data:image/jpeg;base64,";
        assertTrue(dato.startsWith(pre));
        byte[] jpg = Base64.decode(dato.substring(pre.length()), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(1280, b.getWidth());
        assertEquals(800, b.getHeight());
        pedir("foto", "{}");
        // Cancelling with null data must answer with the error cancelado, not hang or crash.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelado", respuesta().getString("error"));
    }

    /** Lo que hace la plataforma: el Uri elegido si salió bien, si no null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class SombraSelector {
        @Implementation public static Uri[] parseResult(int res, Intent data) {
            return res == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Config(shadows = SombraSelector.class)
    @Test public void selectorDeArchivos() {
        Intent elegir = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        Uri[][] recibido = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> recibido[0] = v;
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web, cb, new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return elegir; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        }));
        Intent iniciado = shadowOf(act).getNextStartedActivityForResult().intent;
        // assertSame shows the activity launches the exact intent built by createIntent, not a
        // copy or a wrapper.
        assertSame(elegir, iniciado);
        shadowOf(act).receiveResult(iniciado, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a/1")));
        // The callback receives the chosen Uri once the activity result comes back through the
        // shadow's parseResult.
        assertEquals(Uri.parse("content://a/1"), recibido[0][0]);
    }

    @Test public void permisoAvisos() throws Exception {
        // As with location, the reply waits until the permission result comes in.
        assertNull(pedir("permisoAvisos", "{}"));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        contestarPermiso(true);
        assertTrue(respuesta().getBoolean("dato"));
    }

    @Test public void avisoProgramadoDisparaYSeBorra() throws Exception {
        pedir("programarAviso", "{\"id\":\"v1\",\"titulo\":\"VTV\",\"texto\":\"Vence mañana\",\"cuando\":" + enUnaHora + "}");
        ShadowAlarmManager.ScheduledAlarm a = alarmas().getNextScheduledAlarm();
        assertEquals(enUnaHora, a.triggerAtTime);
        assertTrue(guardados().contains("v1"));
        // Sending the alarm's PendingIntent delivers its broadcast; idling lets the receiver post
        // the notification.
        a.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notis().get(0);
        assertEquals("VTV", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Vence mañana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the reminder has fired, its saved entry is removed, so it is not scheduled again.
        assertFalse(guardados().contains("v1"));
    }

    @Test public void avisoCanceladoOPasadoNoQueda() throws Exception {
        pedir("programarAviso", "{\"id\":\"v2\",\"cuando\":" + enUnaHora + "}");
        // Cancelling removes both the alarm and the saved entry, and replies true.
        assertTrue(pedir("cancelarAviso", "{\"id\":\"v2\"}").getBoolean("dato"));
        // A time of 1000 ms after the epoch is long past, so this reminder is neither scheduled
        // nor stored.
        pedir("programarAviso", "{\"id\":\"v3\",\"cuando\":1000}");
        assertTrue(alarmas().getScheduledAlarms().isEmpty());
        assertTrue(guardados().getAll().isEmpty());
    }

    @Test public void alReiniciarSeReprograman() throws Exception {
        pedir("programarAviso", "{\"id\":\"v4\",\"titulo\":\"Seguro\",\"texto\":\"Vence\",\"cuando\":" + enUnaHora + "}");
        // Clears every scheduled alarm, as a device restart would, while the saved entries stay in
        // preferences.
        ShadowAlarmManager.reset();  // El reinicio borra las alarmas.
        // The broadcast names the app's package so it reaches the app's own boot receiver.
        act.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(act.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm a = alarmas().getNextScheduledAlarm();
        assertEquals(enUnaHora, a.triggerAtTime);
        Intent i = shadowOf(a.operation).getSavedIntent();
        assertEquals("Seguro", i.getStringExtra("titulo"));
        assertEquals("Vence", i.getStringExtra("texto"));
        // The reminder is scheduled again but does not fire, since its time is still an hour away.
        assertTrue(notis().isEmpty());
    }

    @Test public void guardarArchivoEnDescargas() throws Exception {
        ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        // The insert into Downloads is expected to return id 1 under the collection URI, so the
        // stream registered there captures what is written.
        shadowOf(act.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), escrito);
        pedir("guardarArchivo", "{\"nombre\":\"autos.csv\",\"texto\":\"año;patente\",\"tipo\":\"text/csv\"}");
        android.content.ContentValues v = shadowOf(act.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("autos.csv", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/csv", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The text contains a non-ASCII letter, so comparing UTF-8 bytes checks the encoding used
        // when writing.
        assertArrayEquals("año;patente".getBytes("UTF-8"), escrito.toByteArray());
    }

    @Test public void atrasPreguntaALaPagina() {
        act.onBackPressed();
        // Back does not finish at once; it asks the page through a script that calls ir('inicio').
        assertTrue(sw.getLastEvaluatedJavascript().contains("ir('inicio')"));
        // A result of "1" means the page handled back and the activity stays; "0" makes it finish.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(act.isFinishing());
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(act.isFinishing());
    }

    @Test public void alRecrearseRestauraSinRecargar() {
        // Puts a different page in history, so restoring can be told apart from loading index.html
        // again.
        sw.pushEntryToHistory(MainActivity.ORIGEN + "www/otra.html");
        Bundle b = new Bundle();
        act.onSaveInstanceState(b);
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup(b).get();
        // The recreated activity shows the saved page rather than starting from index.html.
        assertEquals(MainActivity.ORIGEN + "www/otra.html", shadowOf(webDe(otra)).getLastLoadedUrl());
    }

    /** El sello de versión, contra el servidor de prueba de stubs/ (que este test arranca y para). */
    @Test public void selloDeVersionDelServidor() throws Exception {
        String url = "https://servidor.example/automatch/version.json?v=3";
        // Runs stubs/Servidor.java as a single-file source program with the running JVM's java
        // binary; inheritIO shows its output with the test's.
        Process servidor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/Servidor.java").inheritIO().start();
        try {
            // Polls the local port 443 up to 300 times at 100 ms, about 30 seconds, until the
            // server accepts connections.
            for (int i = 0; i < 300; i++) {
                try { new Socket("127.0.0.1", 443).close(); break; }
                catch (IOException todaviaNo) { Thread.sleep(100); }
            }
            WebResourceResponse r = sw.getWebViewClient().shouldInterceptRequest(web, pedido(url));
            assertEquals(200, r.getStatusCode());
            assertEquals("application/json", r.getMimeType());
            // The intercepted response must carry a wildcard CORS header so the page can read the
            // JSON.
            assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/servidor/automatch/version.json")),
                r.getData().readAllBytes());
        } finally {
            // The server is stopped and awaited even if an assertion fails, so port 443 is freed.
            servidor.destroy();
            servidor.waitFor();
        }
        // With the server gone, the interception yields null, which lets the WebView handle the
        // request itself.
        assertNull(sw.getWebViewClient().shouldInterceptRequest(web, pedido(url)));
    }

    @Test public void erroresConElMismoId() throws Exception {
        // Unknown actions, bad argument JSON and missing fields each reply with an error under the
        // same id p1, since respuesta only accepts replies for that id.
        assertEquals("Esta función todavía no está en este celular", pedir("teletransportar", "{}").getString("error"));
        assertNotNull(pedir("version", "{malo").getString("error"));
        assertNotNull(pedir("abrirLink", "{}").getString("error"));
    }
}
