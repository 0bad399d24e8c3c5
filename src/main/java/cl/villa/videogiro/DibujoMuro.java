/*
 * Drawable that paints a rows-by-columns grid of rounded cells in a single color, each sized with
 * 16:9 or 9:16 screen proportions, centered in its bounds and optionally numbered. The static
 * helpers build the matching label texts for resolution and screen count.
 */
package cl.villa.videogiro;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Dibujo de un muro de video en modo diagrama: celdas redondeadas del color dado
 *  (opcionalmente numeradas), centradas en el hueco disponible y dimensionadas
 *  con la proporcion real de las pantallas. */
final class DibujoMuro extends Drawable {
    private final int cols, filas;
    private final boolean vertical, numeros;
    private final int color;
    private final int anchoIntr, altoIntr;
    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Counts below 1 are raised to 1, so the grid that draw scales always has at least one cell.
     */
    DibujoMuro(int cols, int filas, boolean vertical, boolean numeros, int color,
               int anchoIntr, int altoIntr) {
        this.cols = Math.max(1, cols);
        this.filas = Math.max(1, filas);
        this.vertical = vertical;
        this.numeros = numeros;
        this.color = color;
        this.anchoIntr = anchoIntr;
        this.altoIntr = altoIntr;
        relleno.setColor(color);
        texto.setColor(0xFFFFFFFF);
        texto.setTextAlign(Paint.Align.CENTER);
        texto.setFakeBoldText(true);
    }

    @Override public int getIntrinsicWidth() { return anchoIntr; }
    @Override public int getIntrinsicHeight() { return altoIntr; }

    @Override public void draw(Canvas canvas) {
        float anchoBase = getBounds().width(), altoBase = getBounds().height();
        if (anchoBase <= 0 || altoBase <= 0) return;
        // Pieza: 16:9 horizontal, 9:16 vertical; hueco: 6% del alto de la pieza.
        float wpUnidad = vertical ? 9f : 16f, hpUnidad = vertical ? 16f : 9f;
        float hueco = 0.06f * hpUnidad;
        // The scale is solved in abstract units. A horizontal 3×2 wall is 49.08 units wide and
        // 18.54 high, so in 300×200 bounds the width limits the scale to about 6.11. That gives
        // cells of about 97.8×55.0 px with a gap of about 3.3 px, centered vertically.
        float escala = Math.min(anchoBase / (cols * wpUnidad + (cols - 1) * hueco),
                altoBase / (filas * hpUnidad + (filas - 1) * hueco));
        float cw = wpUnidad * escala, ch = hpUnidad * escala;
        // The gap is never thinner than 1.5 px, even at a very small scale.
        float gap = Math.max(1.5f, hueco * escala);
        float tw = cols * cw + (cols - 1) * gap, th = filas * ch + (filas - 1) * gap;
        float ox = getBounds().left + (anchoBase - tw) / 2f;
        float oy = getBounds().top + (altoBase - th) / 2f;
        float radio = Math.min(4f, 0.08f * ch);
        texto.setTextSize(Math.min(cw, ch) * 0.38f);
        int n = 1;
        RectF r = new RectF();
        // n counts row by row, left to right, starting at 1.
        for (int fila = 0; fila < filas; fila++) for (int col = 0; col < cols; col++, n++) {
            float x = ox + col * (cw + gap), y = oy + fila * (ch + gap);
            r.set(x, y, x + cw, y + ch);
            canvas.drawRoundRect(r, radio, radio, relleno);
            // Numbers are skipped when the smaller cell side is under 10 px. The 0.36 factor
            // lowers the baseline so the digits sit near the cell center.
            if (numeros && Math.min(cw, ch) >= 10) {
                canvas.drawText(String.valueOf(n), x + cw / 2f, y + ch / 2f + texto.getTextSize() * 0.36f, texto);
            }
        }
    }

    @Override public void setAlpha(int alpha) { relleno.setAlpha(alpha); texto.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { relleno.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /** Textos del panel: resolucion y cantidad de pantallas. */
    static int mcd(int a, int b) { return b == 0 ? a : mcd(b, a % b); }
    /**
     * Assumes one Full HD screen per cell and reduces the aspect ratio with mcd, so a horizontal
     * 3×2 wall gives "5760 × 2160 px · 8:3".
     */
    static String resolucion(int cols, int filas, boolean vertical) {
        int wp = vertical ? 9 : 16, hp = vertical ? 16 : 9;
        int relAncho = cols * wp, relAlto = filas * hp, divisor = mcd(relAncho, relAlto);
        int wpx = vertical ? 1080 : 1920, hpx = vertical ? 1920 : 1080;   // base Full HD
        return (cols * wpx) + " \u00d7 " + (filas * hpx) + " px \u00b7 "
                + (relAncho / divisor) + ":" + (relAlto / divisor);
    }
    /**
     * A single screen uses singular wording and any other count uses plural, so 4 horizontal
     * screens give "4 pantallas horizontales".
     */
    static String pantallas(int cols, int filas, boolean vertical) {
        int n = cols * filas;
        String sufijo = n == 1
                ? " pantalla " + (vertical ? "vertical" : "horizontal")
                : " pantallas " + (vertical ? "verticales" : "horizontales");
        return n + sufijo;
    }
}
