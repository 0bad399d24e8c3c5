package cl.villa.videogiro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

/** Al recibir el broadcast de arranque, abre MainActivity de inmediato y programa
 *  aperturas de respaldo con AlarmManager por si el primer intento no prospera. */
public class ArranqueReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences p = context.getSharedPreferences("videogiro3", Context.MODE_PRIVATE);
        // A missing "autoinicio" preference counts as enabled, so auto-start stays on until the
        // flag is stored as false.
        if (!p.getBoolean("autoinicio", true)) return;   // autoinicio desactivado
        abrir(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long[] retardos = { 5000, 15000, 35000 };        // tras el arranque: 5, 15 y 35 s
        for (int i = 0; i < retardos.length; i++) {
            // Request codes 100, 101 and 102 keep the three PendingIntents distinct. With one
            // shared code, FLAG_UPDATE_CURRENT would return the same intent, and each setExact
            // would replace the previous alarm.
            PendingIntent pi = PendingIntent.getActivity(context, 100 + i, intentApp(context),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + retardos[i], pi);
            } catch (Exception e) { }
        }
    }

    /** Intent hacia MainActivity (lo reutilizan las alarmas PendingIntent). */
    static Intent intentApp(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        // NEW_TASK is required when starting from a receiver context. REORDER_TO_FRONT brings an
        // existing MainActivity forward when a backup alarm fires.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("arranque", true);
        return i;
    }

    private static void abrir(Context c) {
        try { c.startActivity(intentApp(c)); } catch (Exception e) { }
    }
}
