package com.talbefen.talbefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.Servidor;

/**
 * Starts a fresh stand-in server for each test, points the app at it and offers the waits and
 * SQLite reads the tests share.
 */
public abstract class Base {
    protected Servidor servidor;
    protected Application app;

    @Before
    public void iniciar_servidor() {
        servidor = Servidor.iniciar(0, "stubs/datos.txt");
        System.setProperty("url_servidor", servidor.url());
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, while each test has its own storage
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void detener_servidor() {
        servidor.detener();
        System.clearProperty("url_servidor");
    }

    /** Runs the main looper until the condition holds, as Volley's answers arrive on it. */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 8000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("no se cumplio a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The login row that LoginActivity stores for the seed's first collector. */
    protected void sesion() {
        sql("insert into us_login values (1,'cobrador1','Juan Perez','1')");
    }

    protected void sql(String consulta) {
        new funciones().crud_sqlite(app, consulta);
    }

    /** First column of the first row, or null when there is none. */
    protected String valor(String consulta) {
        Cursor c = new funciones().Cursor_sqlite(app, consulta);
        return c.moveToNext() ? c.getString(0) : null;
    }

    /** The message of the latest "Aviso!" dialog, the app's Modal_Aviso. */
    protected String aviso() {
        String mensaje = null;
        for (android.app.Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo instanceof AlertDialog && "Aviso!".equals(String.valueOf(shadowOf((AlertDialog) dialogo).getTitle()))) {
                mensaje = shadowOf((AlertDialog) dialogo).getMessage().toString();
            }
        }
        return mensaje;
    }

    protected Intent siguiente() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** MainActivity with a stored login, once its downloads have landed. */
    protected MainActivity abrir_menu() {
        sesion();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(() -> "3".equals(valor("select count(*) from clientes_tmp")) && "2".equals(valor("select count(*) from pendientes"))
                && "3".equals(valor("select count(*) from fr_pago")) && "3".equals(valor("select count(*) from tp_prestamo")));
        return menu;
    }

    /** Picks an entry of the drawer. */
    protected static void cajon(MainActivity menu, int id) {
        ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a position, once the list is laid out. */
    protected static View fila(RecyclerView lista, int posicion) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 10000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    protected static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    protected static void escribir(View vista, int id, String texto) {
        ((TextView) vista.findViewById(id)).setText(texto);
    }

    protected static String pdf(File archivo) throws IOException {
        PdfReader lector = new PdfReader(archivo.getPath());
        StringBuilder texto = new StringBuilder();
        for (int i = 1; i <= lector.getNumberOfPages(); i++) {
            texto.append(PdfTextExtractor.getTextFromPage(lector, i)).append('\n');
        }
        return texto.toString();
    }
}
