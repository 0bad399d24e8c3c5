package cl.villa.videogiro;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Locale;

/**
 * NombreLocal — un pequeño responder mDNS nativo que anuncia el nombre
 * local del TV, "<nombre>.local".
 *
 * Es un responder deliberadamente básico y defensivo:
 *   - escucha el grupo multicast en el puerto 5353 (IPv4),
 *   - ante una consulta (query) DNS cuya pregunta es el anfitrión
 *     "<nombre>.local" con tipo A (o ANY), devuelve un paquete de respuesta
 *     con la IP actual del panel,
 *   - si no es una consulta nuestra, la ignora en silencio.
 * Cualquier error en el bucle se ignora y el hilo sigue vivo; si el socket
 * muere se reabre.
 *
 * Limitaciones: IPv4 únicamente, sin resolución reversa (PTR).
 */
final class NombreLocal {
    private static final int MDNS_PUERTO = 5353;

    private final String nombre;          // en minúsculas
    private final Direccion direccion;    // para conocer la IP vigente (dinámica)
    private volatile boolean activo;
    private volatile boolean reiniciando; // true = reinicio inmediato
    private volatile MulticastSocket socket;

    /** Da la IP vigente que anuncia el responder. */
    interface Direccion { String ipv4(); }

    NombreLocal(String nombreNormalizado, Direccion direccion) {
        this.nombre = nombreNormalizado.toLowerCase(Locale.US);
        this.direccion = direccion;
    }

    String nombreCompleto() {
        return nombre + ".local";
    }

    void iniciar() {
        if (activo) return;
        activo = true;
        Thread hilo = new Thread(new Runnable() {
            @Override public void run() {
                while (activo) {
                    MulticastSocket s = null;
                    try {
                        s = new MulticastSocket(null);
                        s.setReuseAddress(true);
                        s.bind(new InetSocketAddress(MDNS_PUERTO));
                        InetAddress grupo = InetAddress.getByName("224.0.0.251");
                        // Unirse por la interfaz de la IP vigente; si falla, por la de por defecto.
                        String ip = direccion.ipv4();
                        NetworkInterface iface = null;
                        if (ip != null) {
                            try { iface = NetworkInterface.getByInetAddress(InetAddress.getByName(ip)); }
                            catch (Exception ignorada) { /* sin interfaz forzada */ }
                        }
                        if (iface != null) {
                            s.setNetworkInterface(iface);
                            s.joinGroup(new InetSocketAddress(grupo, MDNS_PUERTO), iface);
                        } else {
                            s.joinGroup(grupo);
                        }
                        s.setTimeToLive(255);
                        socket = s;

                        byte[] buf = new byte[1500];
                        while (activo) {
                            DatagramPacket consulta = new DatagramPacket(buf, buf.length);
                            s.receive(consulta); // bloquea hasta recibir una consulta
                            byte[] resp = responder(consulta.getData(), consulta.getLength());
                            if (resp != null) {
                                s.send(new DatagramPacket(resp, resp.length, grupo, MDNS_PUERTO));
                                // Unicast también al puerto de origen.
                                if (consulta.getPort() != MDNS_PUERTO) {
                                    s.send(new DatagramPacket(resp, resp.length,
                                            consulta.getAddress(), consulta.getPort()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (!activo) break;
                        // Socket cerrado/red perdida: reintentar; pausa larga en
                        // error, corta si fue un reinicio pedido.
                        try { Thread.sleep(reiniciando ? 300 : 10000); }
                        catch (InterruptedException ignorada) { }
                        reiniciando = false;
                    } finally {
                        try { if (s != null) s.close(); } catch (Exception ignorada) { }
                        socket = null;
                    }
                }
            }
        }, "NombreLocal");
        hilo.setDaemon(true);
        hilo.start();
    }

    /**
     * Reinicia el listener de inmediato: cierra el socket y el hilo lo reabre
     * tras una pausa corta.
     */
    void reiniciar() {
        reiniciando = true;
        try { if (socket != null) socket.close(); } catch (Exception ignorada) { }
    }

    void detener() {
        activo = false;
        try { if (socket != null) socket.close(); } catch (Exception ignorada) { }
    }

    // ---------- protocolo DNS/mDNS ----------

    /** Da la respuesta DNS (como bytes) si la consulta es para nuestro anfitrión, o null. */
    private byte[] responder(byte[] p, int largo) {
        try {
            if (largo < 12) return null;
            int flags = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
            if ((flags & 0x8000) != 0) return null; // es una respuesta, no una consulta
            int qdcount = ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
            int off = 12;
            for (int i = 0; i < qdcount && off < largo; i++) {
                StringBuilder nombreQ = new StringBuilder();
                int[] cursor = { off };
                if (!leerNombre(p, largo, cursor, nombreQ, 0)) return null;
                off = cursor[0];
                if (off + 4 > largo) return null;
                int qtipo = ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
                off += 4; // tipo + clase
                boolean tipoOk = qtipo == 1 /*A*/ || qtipo == 255 /*ANY*/;
                if (tipoOk && nombreQ.toString().equalsIgnoreCase(nombreCompleto())) {
                    byte[] resp = respuesta();
                    if (resp != null) { resp[0] = p[0]; resp[1] = p[1]; } // copiar ID
                    return resp;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** Lee un nombre DNS (con compresión). Devuelve false ante datos raros. */
    private static boolean leerNombre(byte[] p, int largo, int[] off, StringBuilder out, int saltos) {
        int o = off[0];
        boolean trasPuntero = false; // ya avanzamos por punteros y no movemos off
        while (true) {
            if (o >= largo) return false;
            int largoEtiqueta = p[o] & 0xFF;
            if (largoEtiqueta == 0) { if (!trasPuntero) off[0] = o + 1; break; }
            if ((largoEtiqueta & 0xC0) == 0xC0) { // puntero de compresión
                if (o + 1 >= largo || saltos > 8) return false;
                if (!trasPuntero) off[0] = o + 2;
                int destino = ((largoEtiqueta & 0x3F) << 8) | (p[o + 1] & 0xFF);
                trasPuntero = true;
                o = destino;
                saltos++;
                continue;
            }
            if (o + 1 + largoEtiqueta > largo) return false;
            if (out.length() > 0) out.append('.');
            out.append(new String(p, o + 1, largoEtiqueta));
            o += 1 + largoEtiqueta;
        }
        return true;
    }

    /** Construye la respuesta con el nombre de nuestro anfitrión y la IP vigente, o null sin IP. */
    private byte[] respuesta() throws Exception {
        String ip = direccion.ipv4();
        if (ip == null) return null;
        byte[] ipBytes = ((Inet4Address) InetAddress.getByName(ip)).getAddress();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Cabecera: ID (lo copia responder), respuesta autoritativa, 0 preguntas, 1 respuesta.
        out.write(new byte[] { 0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0 });
        // Nombre "<nombre>.local" sin compresión.
        for (String etiqueta : nombreCompleto().split("\\.")) {
            byte[] b = etiqueta.getBytes("US-ASCII");
            out.write(b.length);
            out.write(b);
        }
        out.write(0); // fin del nombre
        // Tipo A, clase IN con cache-flush, TTL 120 s, largo 4.
        out.write(new byte[] { 0, 1, (byte) 0x80, 1, 0, 0, 0, 120, 0, 4 });
        out.write(ipBytes);
        return out.toByteArray();
    }
}
