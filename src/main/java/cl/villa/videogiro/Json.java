/*
 * Converts panel JSON text into plain Java collections using org.json, and reads values back out
 * of them. leer parses the text with JSONTokener and refuses anything that is not an object or an
 * array. convertir then walks the tree recursively, turning objects into LinkedHashMap, arrays
 * into ArrayList and JSONObject.NULL into null. The accessors obj, lst, str, num and bool read
 * those trees without casts, and give null, false or a default when the value has another type.
 */
package cl.villa.videogiro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON del panel sobre org.json: objetos como Map, listas como List. */
final class Json {
    private Json() { }

    static String escribir(Object v) {
        return String.valueOf(JSONObject.wrap(v));
    }

    /** Lee un objeto o lista JSON; cualquier otra cosa es un error. */
    static Object leer(String texto) throws IOException {
        try {
            Object v = new JSONTokener(texto).nextValue();
            // A bare top-level scalar such as 42 parses without error but is rejected here, so a
            // successful call returns only a Map or a List.
            if (!(v instanceof JSONObject) && !(v instanceof JSONArray))
                throw new IOException("Respuesta del panel no es JSON");
            return convertir(v);
        } catch (JSONException e) {
            // Syntax errors are rethrown as IOException, so callers handle a malformed response
            // the same way as a network failure.
            throw new IOException("Respuesta del panel no es JSON", e);
        }
    }

    private static Object convertir(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String clave = k.next();
                m.put(clave, convertir(o.get(clave)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(convertir(a.get(i)));
            return l;
        }
        // JSONObject.NULL becomes Java null, so m.get returns null both for a missing key and for
        // an explicit JSON null.
        return v == JSONObject.NULL ? null : v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> lst(Object v) {
        return v instanceof List ? (List<Object>) v : null;
    }

    /** Texto de la clave; un número u objeto se da como su JSON. */
    static String str(Map<String, Object> m, String clave) {
        Object v = m.get(clave);
        // Example: for {"n":5}, str(m,"n") gives "5"; a missing key or a JSON null gives null.
        return v == null || v instanceof String ? (String) v : escribir(v);
    }

    static long num(Map<String, Object> m, String clave, long porDefecto) {
        Object v = m.get(clave);
        // Fractions are truncated (2.9 gives 2), and a string such as "30" falls back to
        // porDefecto.
        return v instanceof Number ? ((Number) v).longValue() : porDefecto;
    }

    static boolean bool(Map<String, Object> m, String clave) {
        // Only a real boolean true counts; the string "true" or the number 1 gives false.
        return Boolean.TRUE.equals(m.get(clave));
    }
}
