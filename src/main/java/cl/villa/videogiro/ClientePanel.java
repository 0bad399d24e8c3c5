/*
 * Talks to the panel over HTTP and keeps the local content folder in step with it. hola registers
 * the device without a bearer token and yields a token and a pairing code. A ClientePanel built
 * with a token then calls sync, which reports status and parses the reply into an Estado holding
 * config, playlist items, web windows, menus, license and a pending command. The Elemento entries
 * from those lists are fetched by descargar, checked with estaListo, and files no longer listed
 * are removed by limpiar. Every request goes through abrir, which joins base with the given path.
 */
package cl.villa.videogiro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Cliente del panel: hello + sync, descarga reanudable de medios con verificación
 *  SHA-256 y limpieza de la carpeta de contenido. */
final class ClientePanel {

    /**
     * Kept without a trailing slash by normalizar, so a path starting with / can be appended
     * directly, as abrir and the relative streamer urls do.
     */
    private final String base;     // URL base del panel (sin / final)
    /**
     * When null, abrir sends no Authorization header, even for calls that ask for authentication.
     */
    private final String token;    // device Bearer token (puede ser null antes de vincular)
    private final String agente;   // User-Agent del reproductor

    ClientePanel(String baseUrl, String token, String versionReproductor) {
        this.base = normalizar(baseUrl);
        this.token = token;
        this.agente = "PanelPlayer/" + versionReproductor;
    }

    /** Normaliza la base: https:// por defecto y sin barras sobrantes al final. */
    static String normalizar(String url) {
        String b = url == null ? "" : url.trim();
        if (b.isEmpty()) b = "https://panel.example";
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://" + b;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /* ---------------- Respuestas tipadas ---------------- */

    /** Lo que necesita la UI para la pantalla de vinculacion. */
    static final class Estado {
        /**
         * A 401 from sync sets desvinculada alone and leaves every other field at the default
         * declared here.
         */
        boolean vinculada, desvinculada, suspendida, pausada;
        String codigo;
        String nombre;
        /**
         * These defaults remain when the reply has no config object; when config is present, the
         * same values are the fallbacks passed to Json.num.
         */
        int imagenSeg = 10, sincMin = 2, pollSeg = 120;
        String almacenamiento = "interna";     // "interna" | "usb"
        int rotacion = -1;                     // config.rotation (-1 si no viene)
        boolean silencio;                      // videos sin audio (config.muted)
        int muroCols, muroFilas;               // config.videowall
        String muroModo;                       // config.videowall.mode
        boolean muroVertical;                  // panel de pantallas verticales
        String licencia;                       // license.code (null = sin licencia)
        Boolean socio;                         // partner (null si no viene)
        boolean licenciaNoAdministrada;        // license_managed=false: el servidor no administra la licencia
        boolean tienePlaylist;
        String nombrePlaylist;
        List<Elemento> elementos = new ArrayList<>();  // elementos de la playlist
        List<Streamer> streamers = new ArrayList<>();  // ventanas web posicionadas por secuencia
        List<MenuPl> menusPl = new ArrayList<>();      // menús de la playlist
        String hash;
        String menuJson;
        String menuNombre;
        List<Elemento> menuArchivos = new ArrayList<>();
        /**
         * Zero when the reply carries no command. On a later sync the caller can pass this value
         * back as ackComandoId, and sync sends ack_command only when that value is positive.
         */
        int comandoId;
        String comandoTipo;
    }

    static final class Elemento {
        long mediaId;
        String nombre, tipo, sha256, archivo, url;
        long tamano;
        int duracion;
        /**
         * Any kind other than exactly "image", including a null kind, counts as non-image.
         */
        boolean esImagen() { return "image".equals(tipo); }
    }

    /** Ventana web posicionada en un slot de la secuencia (URL autorizada por el panel). */
    static final class Streamer {
        int pos, duracion, recargar;     // recargar = minutos (0 = sin auto-recarga)
        long id;
        String url, nombre;
        boolean hastaFinal;
        /** Huella de identidad+contenido: si cambia, el reproductor recarga la web. */
        String fuente() { return "streamer:" + pos + ":" + (hastaFinal ? "F" : "N") + ":" + recargar + ":" + url; }
    }

    /** Menú de la playlist: JSON encadenado como una slide más (duración fija). */
    static final class MenuPl {
        int pos, duracion;
        long id;
        String nombre, json;
        List<Elemento> archivos = new ArrayList<>();
    }

    /** Error de comunicación con el panel o de descarga. */
    static final class ErrorPanel extends IOException {
        ErrorPanel(String msg) { super(msg); }
    }

    /* ---------------- Protocolo ---------------- */

    /** device/hello → {token, pair_code}. */
    String[] hola(Map<String, Object> datos) throws IOException {
        // Sent without the bearer token because conAuth is false. Both 200 and 201 are accepted;
        // any other code becomes an ErrorPanel.
        Respuesta r = pedir("POST", "/api/device/hello", Json.escribir(datos), false);
        if (r.codigo != 201 && r.codigo != 200)
            throw new ErrorPanel("El panel respondió " + r.codigo);
        Map<String, Object> o = Json.obj(Json.leer(r.cuerpo));
        return new String[] { Json.str(o, "token"), Json.str(o, "pair_code") };
    }

    /** device/sync: informa estado y devuelve playlist + config + comando. */
    Estado sync(Map<String, Object> status, int ackComandoId) throws IOException {
        // LinkedHashMap keeps status ahead of ack_command in the written JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        if (ackComandoId > 0) body.put("ack_command", ackComandoId);
        Respuesta r = pedir("POST", "/api/device/sync", Json.escribir(body), true);
        Estado e = new Estado();
        // A 401 is reported through the returned Estado rather than thrown, so the caller can tell
        // a revoked token apart from other failures, which throw.
        if (r.codigo == 401) { e.desvinculada = true; return e; }   // token revocado/reseteado
        if (r.codigo != 200) throw new ErrorPanel("El panel respondió " + r.codigo);
        Map<String, Object> o = Json.obj(Json.leer(r.cuerpo));
        e.vinculada  = Json.bool(o, "linked");
        e.suspendida = Json.bool(o, "suspended");
        e.pausada    = Json.bool(o, "paused");
        e.codigo     = Json.str(o, "pair_code");
        e.hash       = Json.str(o, "hash");
        e.pollSeg    = (int) Json.num(o, "poll_seconds", 120);

        Map<String, Object> cfg = Json.obj(o.get("config"));
        if (cfg != null) {
            e.rotacion  = (int) Json.num(cfg, "rotation", -1);
            e.imagenSeg = (int) Json.num(cfg, "image_seconds", 10);
            e.sincMin   = (int) Json.num(cfg, "sync_minutes", 2);
            // Any storage value other than "usb", including a missing one, maps to "interna".
            e.almacenamiento = "usb".equals(Json.str(cfg, "storage")) ? "usb" : "interna";
            e.nombre = Json.str(cfg, "name");
            e.silencio = Json.bool(cfg, "muted");
            Map<String, Object> wall = Json.obj(cfg.get("videowall"));
            if (wall != null) {
                e.muroCols = (int) Json.num(wall, "cols", 0);
                e.muroFilas = (int) Json.num(wall, "rows", 0);
                e.muroModo = Json.str(wall, "mode");
                e.muroVertical = Json.bool(wall, "portrait");
            }
        }
        Map<String, Object> pl = Json.obj(o.get("playlist"));
        if (pl != null) {
            e.tienePlaylist = true;
            e.nombrePlaylist = Json.str(pl, "name");
            leerElementos(Json.lst(pl.get("items")), e.elementos);
            List<Object> streamers = Json.lst(pl.get("streamers"));
            if (streamers != null) for (Object x : streamers) {
                Map<String, Object> s = Json.obj(x);
                if (s == null) continue;
                Streamer st = new Streamer();
                // seq is read first, and pos serves only as its fallback value.
                st.pos = (int) Json.num(s, "seq", Json.num(s, "pos", 0));
                st.id = Json.num(s, "id", 0);
                st.nombre = Json.str(s, "name");
                if (st.nombre == null) st.nombre = "Streamer";
                st.nombre = st.nombre.replace('\t', ' ').replace('\n', ' ');
                String u = Json.str(s, "url");
                // Rutas relativas se resuelven contra la base del panel.
                if (u != null && u.startsWith("/")) u = base + u;
                // After the relative-path step, only absolute http or https urls are kept; a null
                // url or one like "javascript:x" drops the streamer.
                if (u == null || !(u.startsWith("https://") || u.startsWith("http://"))) continue;
                if (u.contains("\n") || u.contains("\t")) continue;   // sin caracteres de control
                st.url = u;
                st.duracion = (int) Json.num(s, "duration_s", 15);
                st.hastaFinal = Json.bool(s, "until_end");
                st.recargar = (int) Json.num(s, "reload_min", 0);
                e.streamers.add(st);
            }
            // Menús encadenados en la playlist: cada uno es una slide más.
            List<Object> menusPl = Json.lst(pl.get("menus"));
            if (menusPl != null) for (Object x : menusPl) {
                Map<String, Object> mo = Json.obj(x);
                if (mo == null) continue;
                MenuPl m = new MenuPl();
                m.pos = (int) Json.num(mo, "pos", 0);
                m.id = Json.num(mo, "id", 0);
                m.nombre = Json.str(mo, "name");
                if (m.nombre == null) m.nombre = "Menú";
                m.nombre = m.nombre.replace('\t', ' ').replace('\n', ' ');
                m.json = Json.str(mo, "json");
                // Duration has a floor of 5 s, so duration_s 3 yields 5 and a missing value yields
                // 20.
                m.duracion = (int) Math.max(5, Json.num(mo, "duration_s", 20));
                leerElementos(Json.lst(mo.get("files")), m.archivos);
                // A menu without a positive id or without json is parsed but discarded.
                if (m.id > 0 && m.json != null) e.menusPl.add(m);
            }
        }
        Map<String, Object> menu = Json.obj(o.get("menu"));
        // The standalone menu is used only when it carries json; otherwise menuJson stays null and
        // menuArchivos stays empty.
        if (menu != null && Json.str(menu, "json") != null) {
            e.menuJson = Json.str(menu, "json");
            e.menuNombre = Json.str(menu, "name");
            leerElementos(Json.lst(menu.get("files")), e.menuArchivos);
        }
        Map<String, Object> lic = Json.obj(o.get("license"));
        if (lic != null) e.licencia = Json.str(lic, "code");
        // True only when license_managed is present and false, so a missing key leaves it false.
        // socio below stays null when partner is missing.
        e.licenciaNoAdministrada = o.containsKey("license_managed") && !Json.bool(o, "license_managed");
        if (o.containsKey("partner")) e.socio = Json.bool(o, "partner");
        Map<String, Object> cmd = Json.obj(o.get("command"));
        if (cmd != null) { e.comandoId = (int) Json.num(cmd, "id", 0); e.comandoTipo = Json.str(cmd, "type"); }
        return e;
    }

    /**
     * Appends to out rather than replacing it, so existing entries are kept; a null list adds
     * nothing.
     */
    private static void leerElementos(List<Object> items, List<Elemento> out) {
        if (items == null) return;
        for (Object x : items) {
            Map<String, Object> it = Json.obj(x);
            if (it == null) continue;
            Elemento el = new Elemento();
            el.mediaId = Json.num(it, "media_id", 0);
            el.nombre  = Json.str(it, "name");
            el.tipo    = Json.str(it, "kind");
            el.sha256  = Json.str(it, "sha256");
            // The name is sanitized before the null check below, so a name rejected by seguro()
            // drops the whole entry.
            el.archivo = seguro(Json.str(it, "file"));
            el.url     = Json.str(it, "url");
            el.tamano  = Json.num(it, "size", 0);
            el.duracion = (int) Json.num(it, "duration_s", 0);
            if (el.archivo == null || el.url == null) continue;   // entrada defectuosa
            out.add(el);
        }
    }

    /** Nombre de archivo seguro (sin rutas): "../x.mp4" → null. */
    private static String seguro(String f) {
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore. "a/b.mp4" gives "a_b.mp4", while "../x.mp4" gives ".._x.mp4", and its
        // leading dot makes the result null.
        if (f == null) return null;
        String s = f.replaceAll("[^A-Za-z0-9._-]", "_");
        return (s.isEmpty() || s.startsWith(".")) ? null : s;
    }

    /* ---------------- Contenido ---------------- */

    static boolean estaListo(Elemento el, File carpeta) {
        // Readiness is judged by size alone; only descargar checks the hash, and only after a
        // download.
        File f = new File(carpeta, el.archivo);
        return f.isFile() && f.length() == el.tamano;
    }

    /** Progreso de una descarga en curso (bytes). */
    interface Progreso { void en(long hechos, long total); }

    /**
     * Descarga un archivo a <carpeta>/<archivo>. Reanudable por Range si la conexión
     * cae, hasta 3 intentos; si hay sha256, valida y re-descarga ante corrupción.
     * Escribe a .part y renombra al final.
     * @throws ErrorPanel si agota los intentos o el token fue revocado (401).
     */
    void descargar(Elemento el, File carpeta, Progreso progreso) throws IOException {
        // As in estaListo, an existing file of the expected size is accepted without a hash check.
        File destino = new File(carpeta, el.archivo);
        if (destino.isFile() && destino.length() == el.tamano) return;   // ya esta
        if (!carpeta.isDirectory() && !carpeta.mkdirs())
            throw new ErrorPanel("No se pudo crear la carpeta de contenido");
        File parcial = new File(carpeta, el.archivo + ".part");
        // A leftover .part is the resume point. One longer than the expected size cannot be a
        // prefix of the file, so it is discarded.
        long hecho = parcial.isFile() ? parcial.length() : 0;
        if (hecho > el.tamano) { parcial.delete(); hecho = 0; }
        // Margen de memoria: exige lo que falta por bajar más 30 MB libres.
        long libre = carpeta.getUsableSpace();
        // For example, a 100 MB file with 40 MB already in .part needs at least 90 MB of usable
        // space. A reported value of 0 skips the check.
        if (libre > 0 && libre < (el.tamano - hecho) + 30L * 1024 * 1024)
            throw new ErrorPanel("Memoria insuficiente para «" + el.nombre + "» ("
                    + (el.tamano / (1024 * 1024)) + " MB)");

        final int MAX_INTENTOS = 3;
        for (int intento = 0; intento < MAX_INTENTOS; intento++) {
            // el.url is passed as a path, so abrir prefixes base and also sends the token on media
            // requests. The read timeout is raised to 60 s for large bodies.
            HttpURLConnection c = abrir("GET", el.url, true);
            c.setReadTimeout(60_000);
            if (hecho > 0) c.setRequestProperty("Range", "bytes=" + hecho + "-");
            int code = c.getResponseCode();
            // A 401 stops the download at once instead of using up the remaining attempts.
            if (code == 401) { c.disconnect(); throw new ErrorPanel("desvinculada"); }
            // Only a 206 answer to a Range request counts as a resume. A 200 means the whole body
            // is coming, so the counter resets and the .part is opened without append, which
            // truncates it.
            boolean reanudado = (code == 206 && hecho > 0);
            if (code != 200 && code != 206) {
                c.disconnect();
                throw new ErrorPanel("Descarga de «" + el.nombre + "»: error " + code);
            }
            if (!reanudado) hecho = 0;   // el servidor ignoró el Range: re-descarga entera
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(parcial, reanudado);
            byte[] buf = new byte[64 * 1024];
            long desdeAviso = 0;
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    hecho += n;
                    // Progress is reported once more than 512 KiB has arrived since the last
                    // report, not after every 64 KiB buffer.
                    if (progreso != null && hecho - desdeAviso > 512 * 1024) {
                        progreso.en(hecho, el.tamano); desdeAviso = hecho;
                    }
                }
            } catch (IOException e) {
                // Conexión cortada a la mitad: lo descargado vale, se reanuda en el siguiente intento.
                try { out.close(); } catch (IOException ignored) { }
                // A broken read uses up the attempt. hecho is then taken from what actually
                // reached disk, so the next attempt asks for the remaining range.
                c.disconnect();
                hecho = parcial.length();
                continue;
            } finally {
                try { out.close(); } catch (IOException ignored) { }
                try { in.close(); } catch (IOException ignored) { }
                c.disconnect();
            }
            // A stream that ends early without an exception also resumes from the .part length on
            // the next attempt.
            if (parcial.length() != el.tamano) { hecho = parcial.length(); continue; }   // cortó: reanudar
            // sha256 returns lowercase hex, so the comparison ignores case. A mismatch deletes the
            // .part, and the next attempt starts from zero while still counting as one of the
            // three attempts.
            if (el.sha256 != null && !el.sha256.equalsIgnoreCase(sha256(parcial))) {
                parcial.delete(); hecho = 0;          // corrupción: re-descarga entera
                continue;
            }
            // The old file is removed first so that renameTo does not find an existing target.
            if (destino.exists()) destino.delete();
            if (!parcial.renameTo(destino)) throw new ErrorPanel("No se pudo guardar «" + el.nombre + "»");
            // A final full report is sent because the last chunk may fall under the 512 KiB step.
            if (progreso != null) progreso.en(el.tamano, el.tamano);
            return;
        }
        // Reached when all three attempts ended in a broken read, a short file or a hash mismatch.
        throw new ErrorPanel("No se pudo descargar «" + el.nombre + "» (conexión inestable)");
    }

    /** Borra de la carpeta los archivos (y .part) que no corresponden a los elementos vigentes. */
    static void limpiar(File carpeta, Collection<Elemento> vigentes) {
        // listFiles returns null when the folder does not exist or is not a directory; in that
        // case nothing is deleted.
        File[] archivos = carpeta.listFiles();
        if (archivos == null) return;
        Set<String> validos = new HashSet<>();
        // Each current item keeps both its file and its .part, so an interrupted download can
        // still resume. An empty collection deletes every plain file, and subfolders are left
        // alone by the isFile check.
        for (Elemento el : vigentes) { validos.add(el.archivo); validos.add(el.archivo + ".part"); }
        for (File f : archivos) if (f.isFile() && !validos.contains(f.getName())) f.delete();
    }

    /**
     * Reads the file in 128 KiB blocks and returns 64 lowercase hex characters. A missing
     * algorithm is rethrown as an IOException.
     */
    static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[128 * 1024];
                int n;
                while ((n = in.read(b)) > 0) md.update(b, 0, n);
            } finally {
                in.close();
            }
            StringBuilder h = new StringBuilder();
            for (byte x : md.digest()) h.append(String.format("%02x", x));
            return h.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /* ---------------- HTTP ---------------- */

    private HttpURLConnection abrir(String metodo, String ruta, boolean conAuth) throws IOException {
        // Sets a 15 s connect timeout and a 30 s read timeout; callers can change the read timeout
        // afterwards, as descargar does.
        HttpURLConnection c = (HttpURLConnection) new URL(base + ruta).openConnection();
        c.setRequestMethod(metodo);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", agente);
        if (conAuth && token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private static final class Respuesta { int codigo; String cuerpo; }

    /**
     * Sends an optional UTF-8 JSON body of fixed length, then reads the whole reply as text. For
     * codes of 400 and above the error stream is read, and a null stream leaves the body empty.
     * The finally block disconnects whether or not the request succeeded.
     */
    private Respuesta pedir(String metodo, String ruta, String jsonCuerpo, boolean conAuth)
            throws IOException {
        HttpURLConnection c = abrir(metodo, ruta, conAuth);
        try {
            if (jsonCuerpo != null) {
                byte[] bytes = jsonCuerpo.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode has to be set before getOutputStream is called.
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = c.getOutputStream();
                os.write(bytes);
                os.close();
            }
            Respuesta r = new Respuesta();
            r.codigo = c.getResponseCode();
            InputStream in = r.codigo >= 400 ? c.getErrorStream() : c.getInputStream();
            r.cuerpo = "";
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                while ((n = in.read(buf)) > 0) bao.write(buf, 0, n);
                in.close();
                r.cuerpo = bao.toString("UTF-8");
            }
            return r;
        } finally {
            c.disconnect();
        }
    }
}
