/*
 * Hosts the web UI in a WebView that serves the www folder from assets under a fixed https origin,
 * and exposes native features to it through the AndroidCelu bridge. The page calls pedir with a
 * request id, an action and JSON arguments. hacer runs the action on the UI thread, and every
 * result goes back through responder as a call to window.__celuRespuesta with that same id.
 * Actions that need a permission dialog or another activity store their request id in a field and
 * answer later from onRequestPermissionsResult or onActivityResult. Notification actions are
 * passed on to Avisos.
 */
package com.dralalor.automatch;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El envolvente de Automatch: la carpeta www de assets servida desde acá
 * adentro como https://appassets.androidplatform.net/www/…
 *
 * El puente `window.AndroidCelu` expone a la UI la versión, avisos del
 * sistema, compartir, vibrar, foto, ubicación, links y guardar archivos.
 */
public class MainActivity extends Activity {

    /** Donde queda clavada la carpeta www — el origen que ve la UI. */
    static final String ORIGEN = "https://appassets.androidplatform.net/";
    /**
     * Request codes that let the result callbacks tell the photo picker, the file chooser and the
     * permission dialog apart.
     */
    private static final int PEDIDO_FOTO = 11;
    private static final int PEDIDO_ARCHIVO = 12;
    private static final int PEDIDO_PERMISO = 13;

    private WebView web;
    /**
     * Each holds one request id that is waiting for a system result, and the result callback sets
     * it back to null.
     */
    private String fotoId, permisoId, permisoTipo;  // Pedidos de app en vuelo.
    /**
     * The WebView callback for the open file chooser; it is answered exactly once and then
     * dropped.
     */
    private ValueCallback<Uri[]> archivoCallback;  // Para <input type=file>.

    // Capacidades que el puente anuncia a la UI.
    static final String[] CAPACIDADES = {
        "avisos", "foto", "compartir", "vibrar", "archivo", "link", "version"
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Avisos.crearCanal(this);
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);          // por las dudas
        // The UI is served only through shouldInterceptRequest, not from file: URLs.
        s.setAllowFileAccess(false);
        web.setBackgroundColor(0xFF0D1117);

        web.addJavascriptInterface(new Puente(), "AndroidCelu");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // Lo de www/ se sirve desde assets.
                if (u.startsWith(ORIGEN + "www/")) {
                    return desdeAssets(u.substring(ORIGEN.length()).split("[?#]")[0]);
                }
                // El sello de versión se pide directo al servidor, sin caché
                // del WebView y con CORS abierto para el fetch de la UI.
                if (u.startsWith("https://servidor.example/automatch/version.json")) {
                    return desdeServidor(u);
                }
                // Returning null lets the WebView load every other URL normally.
                return null;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Lo que no sea el app se abre afuera.
                Uri u = r.getUrl();
                // Pages on the app's own origin stay inside the WebView; anything else is handed
                // to an external app, and failures to find one are ignored.
                if (u.toString().startsWith(ORIGEN)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (Exception ignorado) {}
                return true;
            }
        });

        // Sin esto <input type=file> no abre el selector.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams p) {
                // A new chooser request first answers the previous callback with null, which
                // cancels it in the WebView.
                if (archivoCallback != null) archivoCallback.onReceiveValue(null);
                archivoCallback = cb;
                try {
                    startActivityForResult(p.createIntent(), PEDIDO_ARCHIVO);
                    return true;
                } catch (Exception e) {
                    archivoCallback = null;
                    return false;
                }
            }
        });

        // After recreation the WebView's saved history is restored instead of reloading the start
        // page.
        if (bundle != null) web.restoreState(bundle);
        else web.loadUrl(ORIGEN + "www/index.html");
    }

    @Override protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b); web.saveState(b);
    }

    /**
     * The script returns 1 when it handled back itself, by closing an open dialog or going to the
     * start screen. Any other result, including 0, falls through to the normal back action that
     * leaves the activity.
     */
    @Override public void onBackPressed() {
        // Atrás primero vuelve adentro de la app (cerrar overlay / inicio).
        web.evaluateJavascript(
            "(function(){var d=document.getElementById('dlg');if(d&&d.open){d.close();return 1}"
          + "if(typeof PANT!=='undefined'&&PANT!=='inicio'){ir('inicio');return 1}return 0})()",
            r -> { if (!"1".equals(r)) super.onBackPressed(); });
    }

    private WebResourceResponse desdeAssets(String ruta) {
        try {
            InputStream in = getAssets().open(ruta);
            // The MIME type is chosen from the file extension, for example "www/logo.png" gives
            // image/png. Unknown extensions are sent as application/octet-stream.
            String mime = ruta.endsWith(".html") ? "text/html"
                : ruta.endsWith(".js") ? "application/javascript"
                : ruta.endsWith(".json") || ruta.endsWith(".webmanifest") ? "application/json"
                : ruta.endsWith(".png") ? "image/png"
                : ruta.endsWith(".svg") ? "image/svg+xml"
                : ruta.endsWith(".css") ? "text/css"
                : "application/octet-stream";
            return new WebResourceResponse(mime, "utf-8", in);
        } catch (Exception e) {
            // A missing asset becomes an explicit 404 with an empty body rather than a network
            // load.
            return new WebResourceResponse("text/plain", "utf-8", 404, "No", new HashMap<>(), null);
        }
    }

    /** El sello de versión del servidor, pedido desde DENTRO del envolvente. */
    private WebResourceResponse desdeServidor(String u) {
        try {
            java.net.HttpURLConnection c =
                (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Both the WebView cache and this connection's cache are bypassed, so every fetch
            // returns the server's current stamp.
            c.setUseCaches(false);
            java.util.Map<String, String> cab = new HashMap<>();
            // Added because the page's origin differs from the server's, so the page's fetch would
            // otherwise be refused by CORS.
            cab.put("Access-Control-Allow-Origin", "*");
            // The reason phrase is always "OK". For error status codes getInputStream throws, so
            // those cases end in the catch.
            return new WebResourceResponse("application/json", "utf-8",
                c.getResponseCode(), "OK", cab, c.getInputStream());
        } catch (Exception e) {
            return null;  // sin red: que lo resuelva la propia WebView
        }
    }

    // ── El puente: window.AndroidCelu ──
    class Puente {
        /**
         * Returns the capability list as a JSON array string, so the UI can check what this build
         * supports before calling pedir.
         */
        @JavascriptInterface public String capacidades() {
            return new JSONArray(Arrays.asList(CAPACIDADES)).toString();
        }
        @JavascriptInterface public void pedir(String id, String accion, String jsonArgs) {
            // JavascriptInterface methods run on a WebView background thread, so the work moves to
            // the UI thread. Any exception, including bad JSON arguments, is reported back under
            // the same id.
            runOnUiThread(() -> {
                try { hacer(id, accion, new JSONObject(jsonArgs == null ? "{}" : jsonArgs)); }
                catch (Exception e) { responder(id, null, String.valueOf(e.getMessage())); }
            });
        }
    }

    /**
     * Builds {"error":…} when error is set, otherwise {"dato":…} with null sent as JSON null. That
     * object is quoted a second time as a JS string, so id "a1" with dato true becomes
     * window.__celuRespuesta("a1","{\"dato\":true}").
     */
    void responder(String id, Object dato, String error) {
        try {
            JSONObject r = new JSONObject();
            if (error != null) r.put("error", error);
            else r.put("dato", dato == null ? JSONObject.NULL : dato);
            String js = "window.__celuRespuesta(" + JSONObject.quote(id) + ","
                      + JSONObject.quote(r.toString()) + ")";
            // Posted to the UI thread because the photo path calls this from its own thread.
            runOnUiThread(() -> web.evaluateJavascript(js, null));
        } catch (Exception ignorado) {}
    }

    /**
     * Exceptions thrown here, such as a missing required argument for getString, propagate to
     * pedir, which answers with the message as the error.
     */
    private void hacer(String id, String accion, JSONObject a) throws Exception {
        switch (accion) {
            case "version": {
                // La versión instalada del app.
                JSONObject d = new JSONObject();
                d.put("app", "android");
                d.put("nombre", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                responder(id, d, null);
                return;
            }
            case "abrirLink":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString("url"))));
                responder(id, true, null); return;
            case "abrirTienda":
                // Si no hay tienda instalada, a la web de la tienda.
                try {
                    // The market: link needs a store app; without one startActivity throws and the
                    // web page of the store opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                responder(id, true, null); return;
            case "compartir": {
                Intent s = new Intent(Intent.ACTION_SEND).setType("text/plain");
                // Missing fields read as empty strings, and the trim removes the joining space
                // when one of them is absent.
                String txt = (a.optString("texto") + " " + a.optString("url")).trim();
                s.putExtra(Intent.EXTRA_TEXT, txt);
                if (!a.optString("titulo").isEmpty()) s.putExtra(Intent.EXTRA_SUBJECT, a.optString("titulo"));
                startActivity(Intent.createChooser(s, null));
                responder(id, true, null); return;
            }
            case "vibrar": {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // 30 ms when the UI gives no duration.
                long ms = a.optLong("ms", 30);
                if (v != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                    else v.vibrate(ms);
                }
                responder(id, true, null); return;
            }
            // La ubicación pide el permiso en vivo si todavía no lo tiene.
            case "ubicacion": {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permisoId = id; permisoTipo = "ubicacion";
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PEDIDO_PERMISO);
                    // No answer yet: the request id waits in permisoId until the dialog result
                    // arrives.
                    return;
                }
                ubicacion(id); return;
            }
            // Foto por selector nativo: galería o cámara.
            case "foto": {
                fotoId = id;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent ch = Intent.createChooser(pick, null);
                // The camera is offered as an extra entry beside the gallery picker in the same
                // chooser.
                ch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
                startActivityForResult(ch, PEDIDO_FOTO);
                return;
            }
            // ── Los avisos: los dispara el sistema. ──
            case "permisoAvisos":
                // Below API 33 notifications need no runtime permission, so the call answers true
                // at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                    permisoId = id; permisoTipo = "avisos";
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_PERMISO);
                    return;
                }
                responder(id, true, null); return;
            case "programarAviso":
                // The "id" argument names the alarm and is separate from the bridge request id
                // used to answer.
                Avisos.programar(this, a.getString("id"), a.optString("titulo"),
                    a.optString("texto"), a.getLong("cuando"));
                responder(id, true, null); return;
            case "cancelarAviso":
                Avisos.cancelar(this, a.getString("id"));
                responder(id, true, null); return;
            case "guardarArchivo": {
                guardarArchivo(a.getString("nombre"), a.optString("texto"),
                    a.optString("tipo", "application/json"));
                responder(id, true, null); return;
            }
            default:
                // Unknown actions get an error instead of silence, so the UI's pending promise
                // settles.
                responder(id, null, "Esta función todavía no está en este celular");
        }
    }

    // ── La ubicación ──
    // El último punto conocido, de cualquier proveedor activo; si todavía no
    // hay ninguno, se responde con error.
    private void ubicacion(String id) {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location mejor = null;
            // Among the enabled providers, keeps the fix with the latest timestamp; no new fix is
            // requested.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            if (mejor == null) { responder(id, null, "No hay ubicación todavía"); return; }
            JSONObject d = new JSONObject();
            d.put("lat", mejor.getLatitude());
            d.put("lon", mejor.getLongitude());
            d.put("precision", mejor.getAccuracy());
            responder(id, d, null);
        } catch (SecurityException s) {
            responder(id, null, "Sin permiso de ubicación");
        } catch (Exception e) {
            responder(id, null, e.getMessage());
        }
    }

    // ── Guardar un archivo de texto ──
    // En API 29+ MediaStore lo deja en Descargas sin pedir ningún permiso;
    // antes, en la carpeta de descargas propia del app.
    private void guardarArchivo(String nombre, String texto, String mime) throws Exception {
        // Always written as UTF-8 bytes, whatever the declared MIME type.
        byte[] bytes = texto.getBytes("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            // MediaStore creates the Downloads entry first, and the bytes are then written through
            // the returned URI.
            Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(bytes); }
        } else {
            java.io.File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(new java.io.File(dir, nombre))) {
                fos.write(bytes);
            }
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        // Results for other request codes, or with no pending request, are ignored.
        if (req != PEDIDO_PERMISO || permisoId == null) return;
        boolean si = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        // The field is cleared before answering so that a second callback finds nothing to answer.
        String id = permisoId; permisoId = null;
        if ("ubicacion".equals(permisoTipo)) {
            if (si) ubicacion(id); else responder(id, null, "Sin permiso de ubicación");
        } else {
            // For the notifications permission the answer is simply whether it was granted.
            responder(id, si, null);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Resultado del selector de <input type=file>.
        if (req == PEDIDO_ARCHIVO && archivoCallback != null) {
            archivoCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(res, data));
            archivoCallback = null;
            return;
        }
        if (req != PEDIDO_FOTO || fotoId == null) return;
        final String id = fotoId; fotoId = null;
        // A cancelled picker or an empty result is reported as "cancelado".
        if (res != Activity.RESULT_OK || data == null) { responder(id, null, "cancelado"); return; }
        // Hilo aparte: decodificar + achicar puede pesar.
        new Thread(() -> {
            try {
                Bitmap bmp;
                if (data.getData() != null) {
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                } else {
                    // The camera without an output URI returns only a small thumbnail Bitmap in
                    // the "data" extra.
                    bmp = (Bitmap) data.getExtras().get("data"); // miniatura de la cámara
                }
                if (bmp == null) throw new Exception("No pude leer la foto");
                // Achicar a 1280 px de lado como máximo.
                final int MAX = 1280;
                // The scale factor is capped at 1, so small images are never enlarged. For
                // example, a 4000×3000 image gives k = 1280/4000 = 0.32 and is scaled to 1280×960.
                float k = Math.min(1f, (float) MAX / Math.max(bmp.getWidth(), bmp.getHeight()));
                if (k < 1f) bmp = Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * k), Math.round(bmp.getHeight() * k), true);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // JPEG at quality 80 keeps the base64 string sent through evaluateJavascript
                // reasonably small.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, b);
                // Sent as a data URL so the UI can use it directly as an image source.
                responder(id, "data:image/jpeg;base64,"
                    + Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP), null);
            } catch (Exception e) { responder(id, null, e.getMessage()); }
        }).start();
    }
}
