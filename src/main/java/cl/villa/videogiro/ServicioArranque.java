package cl.villa.videogiro;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

/**
 * ServicioArranque — abre la app cuando se conecta este AccessibilityService
 * (p. ej. al encender la TV), si el auto-inicio está activado.
 *
 * Es un AccessibilityService vacío usado como disparador: no procesa eventos.
 * Si el equipo arrancó hace poco, reintenta la apertura varias veces.
 */
public class ServicioArranque extends AccessibilityService {

    private final Handler h = new Handler();

    @Override
    protected void onServiceConnected() {
        SharedPreferences sp = getSharedPreferences("videogiro3", MODE_PRIVATE);
        if (!sp.getBoolean("autoinicio", true)) return;
        final boolean arranqueFrio = SystemClock.elapsedRealtime() < 300000; // menos de 5 min desde el arranque
        abrir();
        if (arranqueFrio) {
            long[] retrasos = { 4000L, 12000L, 30000L };
            for (final long d : retrasos)
                h.postDelayed(new Runnable() { public void run() { abrir(); } }, d);
        }
    }

    private void abrir() {
        SharedPreferences sp = getSharedPreferences("videogiro3", MODE_PRIVATE);
        if (!sp.getBoolean("autoinicio", true)) return;
        if (MainActivity.salioElUsuario) return;
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("arranque", true);
            startActivity(i);
        } catch (Exception ignorada) { }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }

    @Override
    public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
