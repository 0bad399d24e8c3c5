/*
 * End-to-end Robolectric tests of MainActivity. The first test starts stubs/PanelStub.java as a
 * separate Java process on a free port, serving a temporary media folder, and drives it through
 * /operador/ URLs. It checks pairing, a queued command and its ack, the downloads and the removal
 * of an unlisted file, the wall text, the mDNS answer, and a fresh code after unlinking. The
 * second test checks the auto-start checkbox and the Salir button. parar tears down the activity
 * and the process and resets the static flag.
 */
package cl.villa.videogiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 a 6 y 9: MainActivity contra el panel de stubs/ corriendo en esta máquina. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by a reader thread while the test thread searches it, hence a concurrent list.
     */
    private final List<String> salidaPanel = new CopyOnWriteArrayList<>();
    private Process panel;
    private ActivityController<MainActivity> control;

    @After public void parar() {
        if (control != null) control.destroy();
        if (panel != null) panel.destroy();
        MainActivity.salioElUsuario = false;
    }

    /** Textos visibles de la pantalla, uno por línea. */
    static String textos(View v) {
        // Hidden views and all their children contribute nothing, so the hidden wall views stay
        // out of the text.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            s.append(textos(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private String pantalla() { return textos(control.get().getWindow().getDecorView()); }

    private void esperar(BooleanSupplier listo, String que) throws Exception {
        // Polls for up to 30 s, idling the main looper every 50 ms so posted text updates are
        // applied.
        for (long fin = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < fin; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) return;
        }
        fail("Sin " + que + ". Pantalla:\n" + pantalla() + "Panel:\n" + salidaPanel);
    }

    private String codigo() {
        // Matches the six-digit code shown while the screen is unpaired.
        Matcher m = Pattern.compile("Código de vinculación: (\\d{6})").matcher(pantalla());
        return m.find() ? m.group(1) : null;
    }

    private void operador(String accion) throws Exception {
        new URL("http://127.0.0.1:" + puerto + "/operador/" + accion).openStream().close();
    }

    private int puerto;

    private MainActivity abrir(String direccion) {
        app.getSharedPreferences("videogiro3", Context.MODE_PRIVATE).edit().putString("panel", direccion).commit();
        control = Robolectric.buildActivity(MainActivity.class).setup();
        return control.get();
    }

    @Test public void vinculaSincronizaDescargaYAnuncia() throws Exception {
        File medios = tmp.newFolder();
        byte[] video = new byte[900_000];
        new java.util.Random(3).nextBytes(video);
        Files.write(new File(medios, "video uno.mp4").toPath(), video);
        Files.write(new File(medios, "logo.png").toPath(), new byte[] { 1, 2, 3 });
        // Opening and closing a ServerSocket on port 0 finds a free port for the stub to bind.
        try (ServerSocket s = new ServerSocket(0)) { puerto = s.getLocalPort(); }
        panel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PanelStub.java",
                "--puerto", "" + puerto, "--medios", medios.getPath(), "--nombre", "Sala Uno",
                "--muro", "3x2", "--poll", "1").redirectErrorStream(true).start();
        BufferedReader lector = new BufferedReader(new InputStreamReader(panel.getInputStream()));
        String linea = lector.readLine();
        // The stub's first output line announces that it is ready.
        assertTrue(linea, linea.startsWith("Panel en"));
        // The rest of the output is drained continuously, so the child process never blocks on a
        // full pipe and failures can print it.
        new Thread(() -> lector.lines().forEach(salidaPanel::add)).start();

        // This file is in no playlist, so limpiar must delete it.
        File viejo = new File(app.getFilesDir(), "viejo.mp4");
        assertTrue(viejo.createNewFile());
        abrir("http://127.0.0.1:" + puerto);
        esperar(() -> codigo() != null, "código de vinculación");
        String codigo = codigo();
        // The command is queued before linking, and the test later expects "ack_command":1 in a
        // sync.
        operador("comando?codigo=" + codigo + "&tipo=reload");
        operador("vincular?codigo=" + codigo);

        esperar(() -> pantalla().contains("Archivos listos: 2 de 2"), "descarga");
        assertTrue(pantalla().contains("Sala Uno\nPlaylist: Carpeta\n"));
        // "video uno.mp4" is saved as "video_uno.mp4".
        assertArrayEquals(video, Files.readAllBytes(new File(app.getFilesDir(), "video_uno.mp4").toPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(app.getFilesDir(), "logo.png").toPath()));
        assertFalse(viejo.exists());
        // A 3×2 wall gives 3×1920 by 2×1080 = 5760 × 2160, which is 8:3.
        assertTrue(pantalla().contains("5760 × 2160 px · 8:3\n6 pantallas horizontales"));
        esperar(() -> salidaPanel.stream().anyMatch(l -> l.contains("\"ack_command\":1")), "ack del comando");

        byte[] r = NombreLocalTest.preguntar(NombreLocalTest.consulta(9, "sala-uno.local", 0), 30);
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, Arrays.copyOfRange(r, r.length - 4, r.length));

        operador("desvincular?codigo=" + codigo);
        // After the 401 the loop drops the token, shows a different code and hides the wall.
        esperar(() -> codigo() != null && !codigo.equals(codigo()) && !pantalla().contains("pantallas"),
                "código nuevo tras el 401");
    }

    @Test public void autoinicioSeApagaYElBotonSalirCierra() {
        // No panel answers at this address, so the loop only reports connection errors while the
        // UI is exercised.
        MainActivity a = abrir("http://127.0.0.1:9");
        // Descends from the content frame to the ScrollView and then to the vertical layout that
        // holds the controls.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Button salir = null;
        for (int i = 0; i < raiz.getChildCount(); i++) {
            View v = raiz.getChildAt(i);
            // Clicking the checkbox turns autoinicio from its default true to false.
            if (v instanceof CheckBox) v.performClick();
            else if (v instanceof Button && "Salir".equals(((Button) v).getText().toString())) salir = (Button) v;
        }
        assertFalse(app.getSharedPreferences("videogiro3", Context.MODE_PRIVATE).getBoolean("autoinicio", true));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        salir.performClick();
        assertTrue(MainActivity.salioElUsuario);
        assertTrue(a.isFinishing());
    }
}
