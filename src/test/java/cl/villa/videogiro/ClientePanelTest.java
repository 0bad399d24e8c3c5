/*
 * Tests ClientePanel against a JDK HttpServer listening on a free loopback port. servir records
 * each request's headers and body in order and passes the 1-based request number to the response
 * lambda, so a test can answer each attempt differently. The tests cover hola, the parsing and
 * filtering of a full sync response, unlinking on 401, resumed and rewritten downloads with
 * SHA-256 checks, and limpiar.
 */
package cl.villa.videogiro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 a 4: ClientePanel contra un servidor HTTP local. */
public class ClientePanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private interface Respuesta { void dar(HttpExchange x, int n) throws IOException; }

    private HttpServer servidor;
    private final List<Headers> cabeceras = new ArrayList<>();
    private final List<String> cuerpos = new ArrayList<>();

    /** Levanta un servidor local; devuelve la base. La respuesta recibe el número de pedido. */
    private String servir(Respuesta r) throws IOException {
        // Port 0 lets the OS pick a free port, which servir reads back into the base URL.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", x -> {
            cabeceras.add(x.getRequestHeaders());
            cuerpos.add(new String(x.getRequestBody().readAllBytes(), UTF_8));
            // The exchange is closed in finally, so the client is not left waiting if dar throws.
            try { r.dar(x, cabeceras.size()); } finally { x.close(); }
        });
        servidor.start();
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After public void parar() { if (servidor != null) servidor.stop(0); }

    private static void enviar(HttpExchange x, int codigo, byte[] cuerpo) throws IOException {
        // For HttpServer, -1 means no response body; any other value sends a fixed length.
        x.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        x.getResponseBody().write(cuerpo);
    }

    private static void enviar(HttpExchange x, int codigo, String json) throws IOException {
        enviar(x, codigo, json.getBytes(UTF_8));
    }

    @Test public void holaDaTokenYCodigoSinAutorizacion() throws Exception {
        String base = servir((x, n) -> {
            // The first call succeeds, the second gets 500 and must raise ErrorPanel with the
            // status, and the third gets HTML and must raise a plain IOException.
            if (n == 1) enviar(x, 201, "{\"token\":\"t1\",\"pair_code\":\"482913\"}");
            else if (n == 2) enviar(x, 500, "{}");
            else enviar(x, 200, "<html>no</html>");
        });
        ClientePanel c = new ClientePanel(base + "/", "viejo", "3.0");
        assertArrayEquals(new String[] { "t1", "482913" }, c.hola(Map.of("model", "TV")));
        assertNull(cabeceras.get(0).getFirst("Authorization"));
        assertEquals("{\"model\":\"TV\"}", cuerpos.get(0));
        try { c.hola(Map.of()); fail(); } catch (ClientePanel.ErrorPanel e) {
            assertEquals("El panel respondió 500", e.getMessage());
        }
        try { c.hola(Map.of()); fail(); } catch (IOException e) {
            assertFalse(e instanceof ClientePanel.ErrorPanel);
        }
    }

    @Test public void syncLeeLaRespuestaEntera() throws Exception {
        // The response mixes valid entries with ones the client must drop: an item whose file is
        // "../x.mp4", a streamer with an ftp URL and a menu without files. The counts below expect
        // exactly one of each kind to survive.
        String base = servir((x, n) -> enviar(x, 200, "{\"linked\":true,\"paused\":true,\"hash\":\"h1\","
                + "\"poll_seconds\":30,\"config\":{\"name\":\"Sala 1\",\"storage\":\"usb\",\"muted\":true,"
                + "\"rotation\":90,\"videowall\":{\"cols\":3,\"rows\":2,\"mode\":\"diagram\",\"portrait\":false}},"
                + "\"playlist\":{\"name\":\"Lunes\",\"items\":["
                + "{\"media_id\":7,\"name\":\"A\",\"kind\":\"image\",\"file\":\"a b.jpg\",\"url\":\"/media/a.jpg\",\"size\":10,\"duration_s\":8},"
                + "{\"name\":\"Mala\",\"file\":\"../x.mp4\",\"url\":\"/media/x.mp4\"}],"
                + "\"streamers\":[{\"seq\":2,\"id\":4,\"url\":\"/web/1\",\"until_end\":true},"
                + "{\"pos\":3,\"url\":\"ftp://otro/x\"}],"
                + "\"menus\":[{\"pos\":1,\"id\":9,\"name\":\"Carta\",\"json\":\"{}\",\"duration_s\":2,"
                + "\"files\":[{\"file\":\"m.png\",\"url\":\"/media/m.png\",\"size\":3}]},{\"id\":10}]},"
                + "\"menu\":{\"name\":\"Menú\",\"json\":{\"a\":1},\"files\":[{\"file\":\"n.png\",\"url\":\"/media/n.png\"}]},"
                + "\"license\":{\"code\":\"L-1\"},\"license_managed\":false,\"partner\":true,"
                + "\"command\":{\"id\":12,\"type\":\"reload\"}}"));
        ClientePanel c = new ClientePanel(base, "tok", "3.0");
        ClientePanel.Estado e = c.sync(Map.of("files_ready", 1), 5);
        assertEquals("Bearer tok", cabeceras.get(0).getFirst("Authorization"));
        assertEquals("{\"status\":{\"files_ready\":1},\"ack_command\":5}", cuerpos.get(0));
        assertTrue(e.vinculada && e.pausada && e.silencio && e.tienePlaylist && !e.suspendida);
        assertEquals(30, e.pollSeg);
        assertEquals(90, e.rotacion);
        assertEquals("usb", e.almacenamiento);
        assertEquals("Sala 1", e.nombre);
        assertEquals(3, e.muroCols);
        assertEquals(2, e.muroFilas);
        assertEquals("Lunes", e.nombrePlaylist);
        assertEquals(1, e.elementos.size());
        // The space in "a b.jpg" is stored as an underscore.
        assertEquals("a_b.jpg", e.elementos.get(0).archivo);
        assertTrue(e.elementos.get(0).esImagen());
        assertEquals(1, e.streamers.size());
        // The relative streamer URL is resolved against the panel base.
        assertEquals(base + "/web/1", e.streamers.get(0).url);
        assertEquals(2, e.streamers.get(0).pos);
        assertEquals(1, e.menusPl.size());
        // duration_s 2 is reported as 5.
        assertEquals(5, e.menusPl.get(0).duracion);
        assertEquals("m.png", e.menusPl.get(0).archivos.get(0).archivo);
        // The menu's json object comes back as its JSON text.
        assertEquals("{\"a\":1}", e.menuJson);
        assertEquals("n.png", e.menuArchivos.get(0).archivo);
        assertEquals("L-1", e.licencia);
        assertTrue(e.licenciaNoAdministrada && e.socio);
        assertEquals(12, e.comandoId);
        assertEquals("reload", e.comandoTipo);

        c.sync(Map.of(), 0);
        // With ack 0, the ack_command field is left out of the body.
        assertFalse(cuerpos.get(1).contains("ack_command"));
    }

    @Test public void syncCon401DesvinculaSinError() throws Exception {
        String base = servir((x, n) -> enviar(x, 401, "{\"error\":\"token\"}"));
        // A 401 returns an Estado with desvinculada set instead of throwing.
        ClientePanel.Estado e = new ClientePanel(base, "tok", "3.0").sync(Map.of(), 0);
        assertTrue(e.desvinculada);
        assertFalse(e.vinculada);
    }

    private static byte[] datos(int largo) {
        byte[] b = new byte[largo];
        // A deterministic fill, so any misplaced byte changes the hash.
        for (int i = 0; i < largo; i++) b[i] = (byte) (i * 31 + i / 7);
        return b;
    }

    private ClientePanel.Elemento elemento(byte[] contenido, String sha) {
        ClientePanel.Elemento el = new ClientePanel.Elemento();
        el.nombre = "video";
        el.archivo = "v.mp4";
        el.url = "/media/v.mp4";
        el.tamano = contenido.length;
        el.sha256 = sha;
        return el;
    }

    /** Primer pedido: la mitad del cuerpo; luego el resto (206) o todo (200) si ignora el Range. */
    private File descargarCortado(byte[] contenido, boolean respetaRange) throws Exception {
        String base = servir((x, n) -> {
            String rango = x.getRequestHeaders().getFirst("Range");
            if (n == 1) {
                // The first reply is a chunked 200 carrying only half the bytes, so the client
                // receives fewer than tamano and has to retry.
                x.sendResponseHeaders(200, 0);
                x.getResponseBody().write(Arrays.copyOf(contenido, contenido.length / 2));
            } else if (respetaRange && rango != null) {
                // Example: "bytes=750000-" becomes 750000.
                int desde = Integer.parseInt(rango.replaceAll("\\D", ""));
                enviar(x, 206, Arrays.copyOfRange(contenido, desde, contenido.length));
            } else {
                enviar(x, 200, contenido);
            }
        });
        File carpeta = tmp.newFolder();
        File ref = tmp.newFile();
        Files.write(ref.toPath(), contenido);
        // The expected hash is given in upper case, so the comparison must ignore case.
        ClientePanel.Elemento el = elemento(contenido, ClientePanel.sha256(ref).toUpperCase());
        long[] ultimo = new long[2];
        new ClientePanel(base, "tok", "3.0").descargar(el, carpeta, (h, t) -> { ultimo[0] = h; ultimo[1] = t; });
        // The retry must ask for the second half, e.g. "bytes=750000-" for 1,500,000 bytes, and
        // must still send the token.
        assertEquals("bytes=" + contenido.length / 2 + "-", cabeceras.get(1).getFirst("Range"));
        assertEquals("Bearer tok", cabeceras.get(1).getFirst("Authorization"));
        // The last progress call must report the full length as both done and total.
        assertArrayEquals(new long[] { contenido.length, contenido.length }, ultimo);
        assertFalse(new File(carpeta, "v.mp4.part").exists());
        assertTrue(ClientePanel.estaListo(el, carpeta));
        assertArrayEquals(contenido, Files.readAllBytes(new File(carpeta, "v.mp4").toPath()));
        return carpeta;
    }

    @Test public void descargaCortadaSeReanudaConRange() throws Exception {
        descargarCortado(datos(1_500_000), true);
    }

    /**
     * When the server ignores Range and resends everything with 200, the file must be rewritten,
     * not appended to.
     */
    @Test public void descargaSinRangeSeReescribeEntera() throws Exception {
        descargarCortado(datos(300_000), false);
    }

    @Test public void descargaCorruptaY401Fallan() throws Exception {
        byte[] contenido = datos(1000);
        String base = servir((x, n) -> {
            // Requests without a token get 401; with a token, the body never matches the wrong
            // hash.
            if (x.getRequestHeaders().getFirst("Authorization") == null) enviar(x, 401, "");
            else enviar(x, 200, contenido);
        });
        File carpeta = tmp.newFolder();
        try {
            new ClientePanel(base, "tok", "3.0").descargar(elemento(contenido, "00ff"), carpeta, null);
            fail();
        } catch (ClientePanel.ErrorPanel e) {
            assertEquals("No se pudo descargar «video» (conexión inestable)", e.getMessage());
        }
        // A wrong hash gives three requests, then the error, and no final file is left behind.
        assertEquals(3, cabeceras.size());
        assertFalse(new File(carpeta, "v.mp4").exists());
        try {
            // A null token gets 401, which descargar reports as "desvinculada".
            new ClientePanel(base, null, "3.0").descargar(elemento(contenido, null), carpeta, null);
            fail();
        } catch (ClientePanel.ErrorPanel e) {
            assertEquals("desvinculada", e.getMessage());
        }
    }

    @Test public void limpiarBorraSoloLoQueNoEstaVigente() throws Exception {
        File carpeta = tmp.newFolder();
        for (String f : new String[] { "v.mp4", "v.mp4.part", "viejo.jpg", "viejo.jpg.part" })
            assertTrue(new File(carpeta, f).createNewFile());
        assertTrue(new File(carpeta, "sub").mkdir());
        // The only listed element is v.mp4, so v.mp4, its .part file and the subfolder stay and
        // the other files go.
        ClientePanel.limpiar(carpeta, List.of(elemento(new byte[0], null)));
        assertEquals(List.of("sub", "v.mp4", "v.mp4.part"), List.of(carpeta.list()).stream().sorted().toList());
    }
}
