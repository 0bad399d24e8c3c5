/*
 * Robolectric tests of auto-start. Both a BOOT_COMPLETED broadcast and
 * ServicioArranque.onServiceConnected must start MainActivity with the extra "arranque" set to
 * true. Neither may start it when the autoinicio preference is false, and the service must stop
 * reopening it once salioElUsuario is set. The boot case also expects three distinct alarms. The
 * service case checks how many times the activity is reopened within 31 s of looper time.
 */
package cl.villa.videogiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 7 y 8: auto-inicio por BOOT_COMPLETED y por el servicio de accesibilidad. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sombra = shadowOf(app);

    /**
     * The static flag lives for the whole JVM, so it is reset after each test.
     */
    @After public void limpiar() { MainActivity.salioElUsuario = false; }

    private void autoinicio(boolean si) {
        // commit writes synchronously, so the receiver or service reads the new value.
        app.getSharedPreferences("videogiro3", Context.MODE_PRIVATE).edit().putBoolean("autoinicio", si).commit();
    }

    private int abiertas() {
        int n = 0;
        // Drains every queued start; each one must target MainActivity and carry the arranque
        // extra.
        for (Intent i; (i = sombra.getNextStartedActivity()) != null; n++) {
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            assertTrue(i.getBooleanExtra("arranque", false));
        }
        return n;
    }

    @Test public void bootCompletedAbreLaAppYProgramaTresAlarmas() {
        long ahora = SystemClock.elapsedRealtime();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, abiertas());
        List<ScheduledAlarm> alarmas = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Three alarms with distinct PendingIntents, whose delays measured from before the
        // broadcast are 5000, 15000 and 35000 ms.
        assertEquals(3, alarmas.size());
        Set<Object> distintas = new HashSet<>();
        Set<Long> retardos = new HashSet<>();
        for (ScheduledAlarm a : alarmas) {
            distintas.add(a.operation);
            retardos.add(a.getTriggerAtMs() - ahora);
        }
        assertEquals(3, distintas.size());
        assertEquals(Set.of(5000L, 15000L, 35000L), retardos);
    }

    @Test public void bootCompletedSinAutoinicioNoAbreNada() {
        autoinicio(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sombra.getNextStartedActivity());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test public void servicioDeAccesibilidadAbreLaAppYReintentaTrasArranqueFrio() throws Exception {
        // El manifiesto lo declara como Android lo enlaza.
        ServiceInfo info = app.getPackageManager().getServiceInfo(
                new android.content.ComponentName(app, ServicioArranque.class), PackageManager.GET_META_DATA);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", info.permission);
        // The manifest must bind the accessibility configuration from res/xml/arranque.
        assertEquals(R.xml.arranque, info.metaData.getInt("android.accessibilityservice"));

        Robolectric.setupService(ServicioArranque.class).onServiceConnected();
        assertEquals(1, abiertas());
        // The first start was already drained, so three more starts must happen within 31 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(3, abiertas());
    }

    @Test public void servicioNoReabreSiElUsuarioSalioOSinAutoinicio() {
        Robolectric.setupService(ServicioArranque.class).onServiceConnected();
        assertEquals(1, abiertas());
        // Setting the flag after the first start must suppress every scheduled retry.
        MainActivity.salioElUsuario = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, abiertas());

        MainActivity.salioElUsuario = false;
        autoinicio(false);
        // With autoinicio off, even the first start is skipped.
        Robolectric.setupService(ServicioArranque.class).onServiceConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, abiertas());
    }
}
