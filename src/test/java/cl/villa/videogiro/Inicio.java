/*
 * Manual runner rather than a regular check. It stores the panel address from -Dpanel and starts
 * MainActivity under Robolectric with a TV-sized landscape configuration. For -Dsegundos seconds,
 * 120 by default, it idles the main looper every 200 ms and prints the screen text whenever it
 * changes. It then draws the window into target/pantalla.png and destroys the activity.
 */
package cl.villa.videogiro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Arranque de la app a mano (no es una prueba; `mvn test` no lo corre): Robolectric hace de
 * Android. mvn test -Dtest=Inicio -Dpanel=http://localhost:8080 -Dsegundos=120
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class Inicio {
    @Test public void iniciar() throws Exception {
        // La dirección del panel, guardada como la escribe el usuario.
        RuntimeEnvironment.getApplication().getSharedPreferences("videogiro3", Context.MODE_PRIVATE).edit()
                .putString("panel", System.getProperty("panel", "http://localhost:8080")).commit();
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        View raiz = control.get().getWindow().getDecorView();
        String antes = "";
        for (long fin = System.currentTimeMillis() + 1000 * Long.getLong("segundos", 120);
             System.currentTimeMillis() < fin; Thread.sleep(200)) {
            // Status text arrives through runOnUiThread, so the main looper must be idled for it
            // to reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            String ahora = MainActivityTest.textos(raiz);
            if (!ahora.equals(antes)) System.out.println("---- pantalla\n" + (antes = ahora));
        }
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        raiz.draw(new Canvas(imagen));
        try (FileOutputStream f = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Pantalla en target/pantalla.png");
        // Destroying the activity runs onDestroy, which stops the sync thread.
        control.destroy();
    }
}
