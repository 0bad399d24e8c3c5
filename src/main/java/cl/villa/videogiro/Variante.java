package cl.villa.videogiro;

/**
 * Dimensión de producto de este APK: gratuito vs. Pro vs. videowall.
 */
final class Variante {
    /** Variante Pro. */
    static final boolean PRO = false;

    /** Variante videowall. */
    static final boolean VIDEOWALL = false;

    /** Nombre del producto según la variante. */
    static final String NOMBRE = "Ejemplo Panel";

    private Variante() { }
}
