/*
 * Builds the pairing and status screen in code and runs one background thread that loops against
 * the panel. The panel address, the auto-start flag and the pairing token live in the
 * SharedPreferences file "videogiro3". On each pass, if no token is stored, the loop asks hola for
 * one; otherwise it calls sync with file counts, the local IPv4 and the previous command id. After
 * sync it shows either the pairing code or the status, downloads missing files into the chosen
 * folder and deletes files that are no longer listed. The thread changes views only through
 * runOnUiThread, and it stops when activa is cleared or when hilo points to another thread.
 * NombreLocal answers with the current value of the ip field.
 */
package cl.villa.videogiro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pantalla de vinculación con el panel y bucle de sincronización y descarga. */
public class MainActivity extends Activity {

    /** El usuario salió con el botón: el auto-inicio no vuelve a abrir la app. */
    static volatile boolean salioElUsuario;

    private SharedPreferences prefs;
    private EditText campoPanel;
    private TextView textoEstado, textoMuro;
    private ImageView imagenMuro;
    /**
     * Cleared by onDestroy; the loop checks it before each pass.
     */
    private volatile boolean activa;
    /**
     * A loop keeps running only while this field still refers to its own thread, so assigning a
     * new thread retires the old one.
     */
    private volatile Thread hilo;
    private NombreLocal nombreLocal;
    /**
     * Volatile because it is also read through the supplier handed to NombreLocal.
     */
    private volatile String ip;                  // IPv4 vigente hacia el panel
    /**
     * Files of the last linked sync; they are counted as ready before the next sync reports
     * files_ready.
     */
    private List<ClientePanel.Elemento> vigentes = new ArrayList<>();
    /**
     * Starts as internal storage and is replaced by the folder chosen on every linked sync.
     */
    private File contenido;                       // carpeta de contenido vigente

    @Override protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        prefs = getSharedPreferences("videogiro3", MODE_PRIVATE);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(48, 16, 48, 16);

        campoPanel = new EditText(this);
        campoPanel.setHint("Dirección del panel");
        campoPanel.setSingleLine(true);
        campoPanel.setText(prefs.getString("panel", ""));
        raiz.addView(campoPanel);
        Button guardar = new Button(this);
        guardar.setText("Guardar");
        guardar.setOnClickListener(v -> {
            // Saving restarts the loop so the new address is used at once; the stored token is
            // kept.
            prefs.edit().putString("panel", campoPanel.getText().toString().trim()).apply();
            reiniciarBucle();
        });
        raiz.addView(guardar);

        CheckBox autoinicio = new CheckBox(this);
        autoinicio.setText("Abrir al encender la TV");
        // Auto-start is on when the preference was never saved.
        autoinicio.setChecked(prefs.getBoolean("autoinicio", true));
        autoinicio.setOnCheckedChangeListener((b, si) ->
                prefs.edit().putBoolean("autoinicio", si).apply());
        raiz.addView(autoinicio);

        textoEstado = new TextView(this);
        textoEstado.setTextSize(22);
        raiz.addView(textoEstado);
        imagenMuro = new ImageView(this);
        imagenMuro.setVisibility(View.GONE);
        raiz.addView(imagenMuro);
        textoMuro = new TextView(this);
        textoMuro.setVisibility(View.GONE);
        raiz.addView(textoMuro);

        Button salir = new Button(this);
        salir.setText("Salir");
        // The static flag is read by the auto-start code, so leaving through this button stops the
        // app from being reopened.
        salir.setOnClickListener(v -> { salioElUsuario = true; finish(); });
        raiz.addView(salir);
        ScrollView desplazable = new ScrollView(this);
        desplazable.addView(raiz);
        setContentView(desplazable);
        reiniciarBucle();
    }

    @Override protected void onDestroy() {
        activa = false;
        // The interrupt wakes the loop from its sleep so it notices activa is false instead of
        // waiting out espera.
        if (hilo != null) hilo.interrupt();
        if (nombreLocal != null) nombreLocal.detener();
        super.onDestroy();
    }

    /** (Re)inicia el bucle con la dirección guardada. */
    private void reiniciarBucle() {
        // The interrupted old thread ends its current pass and then exits because hilo no longer
        // equals its own reference; the new thread starts immediately.
        if (hilo != null) hilo.interrupt();
        activa = true;
        hilo = new Thread(() -> bucle(Thread.currentThread()), "sincronizacion");
        hilo.start();
    }

    /**
     * propio is the thread's own reference, compared against hilo on every pass.
     */
    private void bucle(Thread propio) {
        // Carries the command id returned by one sync into the next; 0 means there is nothing to
        // confirm, and the request then omits ack_command.
        int ack = 0;
        while (activa && hilo == propio) {
            // The default 30 s wait is replaced by pollSeg once a sync succeeds; base collects the
            // status lines so error messages appear beneath them.
            long espera = 30;
            String base = "";
            try {
                String panel = prefs.getString("panel", "");
                String token = prefs.getString("token", null);
                ClientePanel c = new ClientePanel(panel, token, version());
                String ipNueva = ipHacia(ClientePanel.normalizar(panel));
                // When the route to the panel gets a different IPv4, the running responder is
                // restarted; a null result leaves it running.
                if (nombreLocal != null && ipNueva != null && !ipNueva.equals(ip)) nombreLocal.reiniciar();
                ip = ipNueva;
                // Without a token, the loop sends model and product to hola, stores the returned
                // token and shows the code. The continue skips the sleep, so the next pass syncs
                // immediately.
                if (token == null) {
                    Map<String, Object> datos = new LinkedHashMap<>();
                    datos.put("model", Build.MODEL);
                    datos.put("product", Variante.NOMBRE);
                    String[] r = c.hola(datos);
                    prefs.edit().putString("token", r[0]).apply();
                    mostrar("Código de vinculación: " + r[1]);
                    continue;
                }
                // Before the first linked sync the internal folder is used, so the ready count has
                // somewhere to look.
                if (contenido == null) contenido = carpeta(null);
                int listos = 0;
                for (ClientePanel.Elemento el : vigentes) if (ClientePanel.estaListo(el, contenido)) listos++;
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("files_ready", listos);
                status.put("files_total", vigentes.size());
                status.put("ip", ip);
                ClientePanel.Estado e = c.sync(status, ack);
                // After a 401 the token is dropped and the loop continues without sleeping, so the
                // next pass calls hola and gets a fresh code.
                if (e.desvinculada) { olvidarToken(); continue; }
                ack = e.comandoId;   // se confirma en la siguiente sincronización
                espera = e.pollSeg;
                if (!e.vinculada) {
                    mostrar("Código de vinculación: " + e.codigo);
                    // A 0×0 wall hides the diagram while the screen is unpaired.
                    mostrarMuro(0, 0, false);
                } else {
                    base = lineas(e);
                    mostrarMuro(e.muroCols, e.muroFilas, e.muroVertical);
                    if (e.nombre != null) anunciar(e.nombre);
                    // The folder is chosen again on every pass, so switching storage to "usb"
                    // sends downloads to removable storage.
                    File carpeta = contenido = carpeta(e.almacenamiento);
                    // The required set is the playlist items, then each playlist menu's files,
                    // then the global menu files; limpiar keeps only these.
                    List<ClientePanel.Elemento> todos = new ArrayList<>(e.elementos);
                    for (ClientePanel.MenuPl m : e.menusPl) todos.addAll(m.archivos);
                    todos.addAll(e.menuArchivos);
                    vigentes = todos;
                    listos = 0;
                    for (ClientePanel.Elemento el : todos) {
                        if (!ClientePanel.estaListo(el, carpeta)) {
                            // The text is frozen into a final variable for the progress lambda.
                            // Example: 450000 of 900000 bytes shows 50%.
                            final String b = base + "Archivos listos: " + listos + " de " + todos.size()
                                    + "\nDescargando «" + el.nombre + "»: ";
                            c.descargar(el, carpeta, (hechos, total) ->
                                    mostrar(b + (total > 0 ? hechos * 100 / total : 0) + "%"));
                        }
                        // The count rises only after descargar returns; if it throws, the rest of
                        // the pass is skipped and the catch shows the message.
                        listos++;
                    }
                    // Runs only after every download succeeded, because any failure jumps to a
                    // catch first.
                    ClientePanel.limpiar(carpeta, todos);
                    mostrar(base + "Archivos listos: " + listos + " de " + todos.size());
                }
            } catch (ClientePanel.ErrorPanel ex) {
                // A 401 during a download surfaces as ErrorPanel "desvinculada" and is handled
                // like the sync flag.
                if ("desvinculada".equals(ex.getMessage())) { olvidarToken(); continue; }
                mostrar(base + ex.getMessage());
            } catch (Exception ex) {
                mostrar(base + "Sin conexión con el panel: " + ex.getMessage());
            }
            // max(1, …) stops a zero or negative pollSeg from spinning the loop. An interrupt cuts
            // the sleep short, and the while condition then decides whether to continue.
            try { Thread.sleep(Math.max(1, espera) * 1000); } catch (InterruptedException fin) { }
        }
    }

    private void olvidarToken() {
        prefs.edit().remove("token").apply();
    }

    private static String lineas(ClientePanel.Estado e) {
        StringBuilder s = new StringBuilder();
        if (e.nombre != null) s.append(e.nombre).append('\n');
        if (e.nombrePlaylist != null) s.append("Playlist: ").append(e.nombrePlaylist).append('\n');
        if (e.suspendida) s.append("Suspendida\n");
        if (e.pausada) s.append("Pausada\n");
        return s.toString();
    }

    /** Carpeta de contenido: la interna, o la de la memoria extraíble si se pide "usb" y la hay. */
    private File carpeta(String almacenamiento) {
        File[] externas = getExternalFilesDirs(null);
        // The second entry of getExternalFilesDirs is removable storage and is null when it is
        // unavailable; in every other case the internal folder is used.
        if ("usb".equals(almacenamiento) && externas.length > 1 && externas[1] != null) return externas[1];
        return getFilesDir();
    }

    /** Responde mDNS con el nombre del panel, normalizado como etiqueta de anfitrión. */
    private void anunciar(String nombre) {
        // Example: "Sala Uno" becomes "sala-uno", answered as sala-uno.local.
        String etiqueta = nombre.toLowerCase(Locale.US).replaceAll("[^a-z0-9-]", "-");
        // If the responder already serves the same name, it is left running.
        if (nombreLocal != null && nombreLocal.nombreCompleto().equals(etiqueta + ".local")) return;
        if (nombreLocal != null) nombreLocal.detener();
        // The supplier reads the ip field at call time, so later address changes reach the
        // responder without recreating it.
        nombreLocal = new NombreLocal(etiqueta, () -> ip);
        nombreLocal.iniciar();
    }

    /** IPv4 de la interfaz que llega al panel: un socket UDP conectado no envía nada. */
    static String ipHacia(String panel) {
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket only selects a route and a local address; no datagram is
            // sent. Any failure, including a bad URL, yields null.
            s.connect(InetAddress.getByName(new URL(panel).getHost()), 9);
            InetAddress local = s.getLocalAddress();
            // An IPv6 route yields null, so the status then reports no ip.
            return local instanceof Inet4Address ? local.getHostAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    private void mostrar(String texto) {
        runOnUiThread(() -> textoEstado.setText(texto));
    }

    private void mostrarMuro(int cols, int filas, boolean vertical) {
        runOnUiThread(() -> {
            // Zero columns or zero rows hides both wall views.
            boolean hay = cols > 0 && filas > 0;
            imagenMuro.setVisibility(hay ? View.VISIBLE : View.GONE);
            textoMuro.setVisibility(hay ? View.VISIBLE : View.GONE);
            if (!hay) return;
            imagenMuro.setImageDrawable(new DibujoMuro(cols, filas, vertical, true, 0xFF2E7DD7, 320, 180));
            textoMuro.setText(DibujoMuro.resolucion(cols, filas, vertical) + "\n"
                    + DibujoMuro.pantallas(cols, filas, vertical));
        });
    }
}
