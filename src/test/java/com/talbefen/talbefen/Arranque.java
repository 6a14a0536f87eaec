/*
 * Runs the app the way a device would: it grants permissions, sets a device id, starts the splash
 * screen from the launch intent and follows each activity it starts. If the login screen comes up,
 * it fills in the system-property credentials and waits for that one request. On MainActivity it
 * waits for the start-up downloads. It then prints the screen name, the route rows, and the latest
 * notice and toast. seguir builds whichever activity was started last, and esperar counts finished
 * Volley requests while it drives the main looper.
 */
package com.talbefen.talbefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as the launcher and the device would, and types the
 * login given as -Dusuario and -Dclave; then prints what the screen reached shows. Not a test: the
 * test run leaves it out, and the README's start command runs it with -Dtest=Arranque.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    /**
     * The application object from RuntimeEnvironment supplies the shadows and the package manager
     * used for every step.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void arrancar() throws Exception {
        // Both permissions are granted up front so that no permission request stops the start-up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fixed device id, so any code that reads it gets a value.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(splash_screen.class, lanzador).setup();
        // Two seconds of simulated time let the splash screen's delayed start run, after which
        // seguir can pick up the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity pantalla = seguir();

        if (pantalla instanceof LoginActivity) {
            LoginActivity login = (LoginActivity) pantalla;
            ((TextView) login.findViewById(R.id.usuario)).setText(System.getProperty("usuario", ""));
            ((TextView) login.findViewById(R.id.clave)).setText(System.getProperty("clave", ""));
            login.findViewById(R.id.btn_ingresar).performClick();
            // Only the login request is awaited; a screen is followed only if one was actually
            // started.
            esperar(login.request, 1);
            if (shadowOf(app).peekNextStartedActivity() != null) {
                pantalla = seguir();
            }
        }
        if (pantalla instanceof MainActivity) {
            // Four finished requests are awaited, then three more seconds of looper time let any
            // delayed work run.
            esperar(((MainActivity) pantalla).requestQueue, 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
        RecyclerView ruta = pantalla.findViewById(R.id.rc_abonos_dia);
        if (ruta != null && ruta.getAdapter() != null) {
            // Measuring and laying out the list creates the row view holders; without this,
            // findViewHolderForAdapterPosition finds none.
            ruta.measure(0, 0);
            ruta.layout(0, 0, 1000, 10000);
            System.out.println("Ruta del dia: " + ruta.getAdapter().getItemCount() + " cobros");
            for (int i = 0; i < ruta.getAdapter().getItemCount(); i++) {
                android.view.View fila = ruta.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + texto(fila, R.id.txt_ruta_cliente) + " | " + texto(fila, R.id.txt_ruta_direccion)
                        + " | " + texto(fila, R.id.txt_ruta_telefono) + " | " + texto(fila, R.id.txt_ruta_tp_negocio));
            }
        }
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog titled "Aviso!" is printed, since that is the app's notice dialog.
        if (dialogo != null && "Aviso!".equals(String.valueOf(shadowOf(dialogo).getTitle()))) {
            System.out.println("Aviso: " + shadowOf(dialogo).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Aviso breve: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the activity that the app started last. */
    private Activity seguir() throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each call moves one screen
        // forward.
        Intent siguiente = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente)
                .setup().get();
    }

    /** Lets the main looper run until the queue has finished as many requests, 15 s at most. */
    private static void esperar(RequestQueue cola, int peticiones) throws InterruptedException {
        // A one-element array lets the listener lambda change the count.
        int[] terminadas = {0};
        // The listener counts only requests that finish after it is added; a request that finished
        // earlier is not counted.
        cola.addRequestEventListener((peticion, evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                terminadas[0]++;
            }
        });
        // When the 15 s run out, the method returns without failing, so the run still prints
        // whatever screen it reached.
        long limite = System.currentTimeMillis() + 15000;
        while (terminadas[0] < peticiones && System.currentTimeMillis() < limite) {
            // Volley hands its answers to the main looper, so it is idled in each pass and then
            // sleeps 10 ms while the network threads work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String texto(android.view.View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }
}
