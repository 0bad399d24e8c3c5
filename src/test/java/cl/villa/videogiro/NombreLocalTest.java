package cl.villa.videogiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

/** Job 5: respuesta mDNS, solo por loopback. */
public class NombreLocalTest {

    /** Consulta DNS tipo A para el nombre, con el ID y las banderas dadas. */
    static byte[] consulta(int id, String nombre, int banderas) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) (id >> 8), (byte) id, (byte) (banderas >> 8), 0, 0, 1, 0, 0, 0, 0, 0, 0 });
        for (String etiqueta : nombre.split("\\.")) { out.write(etiqueta.length()); out.writeBytes(etiqueta.getBytes()); }
        out.writeBytes(new byte[] { 0, 0, 1, 0, 1 });
        return out.toByteArray();
    }

    /** Envía la consulta a 127.0.0.1:5353 desde otro puerto y da la respuesta, o null si no llega. */
    static byte[] preguntar(byte[] consulta, int intentos) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(300);
            for (int i = 0; i < intentos; i++) {
                s.send(new DatagramPacket(consulta, consulta.length, InetAddress.getLoopbackAddress(), 5353));
                DatagramPacket r = new DatagramPacket(new byte[1500], 1500);
                try { s.receive(r); return Arrays.copyOf(r.getData(), r.getLength()); }
                catch (SocketTimeoutException sinRespuesta) { }
            }
            return null;
        }
    }

    @Test public void respondeSoloConsultasPorSuNombre() throws Exception {
        NombreLocal mdns = new NombreLocal("Sala-1", () -> "127.0.0.1");
        mdns.iniciar();
        try {
            byte[] r = preguntar(consulta(0x1234, "sala-1.local", 0), 30);
            byte[] esperado = new byte[] { 0x12, 0x34, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0,
                    6, 's', 'a', 'l', 'a', '-', '1', 5, 'l', 'o', 'c', 'a', 'l', 0,
                    0, 1, (byte) 0x80, 1, 0, 0, 0, 120, 0, 4, 127, 0, 0, 1 };
            assertArrayEquals(esperado, r);
            assertNull(preguntar(consulta(7, "otra.local", 0), 2));
            assertNull(preguntar(consulta(8, "sala-1.local", 0x8400), 2));
        } finally {
            mdns.detener();
        }
    }
}
