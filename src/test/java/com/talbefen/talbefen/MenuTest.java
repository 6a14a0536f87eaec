/*
 * Checks the main menu: the downloads it runs on opening, the day's route list with its call and
 * payment buttons, the upload started from the drawer's sync item, and logout. Tests open the menu
 * over a stored session, then let answers land, through esperar or by idling the main looper,
 * before reading the database and views. Server-side results are read from servidor's lists inside
 * synchronized blocks, because the server's handler runs while holding that same monitor.
 */
package com.talbefen.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.talbefen.talbefen.abonos.vista_abonos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Base {

    @Test
    public void al_abrir_descarga_clientes_tipos_frecuencias_y_pendientes() {
        abrir_menu();
        // Downloaded clients land in clientes_tmp with Sinc=1, marking them as already on the
        // server. Pending payments keep the client's full name and business.
        assertEquals("Maria", valor("select Nombre from clientes_tmp where Ced='001-010190-0001A' and Sinc=1"));
        assertEquals("3", valor("select count(*) from tp_prestamo"));
        assertEquals("Quincenal (15 Dias)", valor("select Frecuencia from fr_pago where Id=2"));
        assertEquals("Pedro Gomez", valor("select Cliente from pendientes where Id=2"));
        assertEquals("Taller", valor("select Negocio from pendientes where Id=2"));
    }

    @Test
    public void la_descarga_de_clientes_conserva_los_no_enviados() {
        // An unsent client is stored before the menu opens and starts its download; the last value
        // is Sinc, here 0.
        sql("insert into clientes_tmp values('999','Rosa','Diaz','Venta','Centro','8000','Sur',0)");
        sesion();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Four rows means the download added its clients without wiping this one. Its Sinc must
        // still be 0 so that a later sync sends it.
        esperar(() -> "4".equals(valor("select count(*) from clientes_tmp")));
        assertEquals("0", valor("select Sinc from clientes_tmp where Ced='999'"));
    }

    @Test
    public void ruta_del_dia_muestra_los_pendientes_llama_y_abre_el_abono() {
        MainActivity menu = abrir_menu();
        // Three seconds of looper time lets the pending list load and show before its rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView lista = menu.findViewById(R.id.rc_abonos_dia);
        assertEquals(2, lista.getAdapter().getItemCount());
        View fila = fila(lista, 0);
        assertEquals("Maria Lopez", texto(fila, R.id.txt_ruta_cliente));
        assertEquals("Del parque 2c al sur", texto(fila, R.id.txt_ruta_direccion));
        assertEquals("Pulperia", texto(fila, R.id.txt_ruta_tp_negocio));
        assertEquals("88881111", texto(fila, R.id.txt_ruta_telefono));

        // The call button opens the dialer with the row's phone number instead of calling
        // directly.
        fila.findViewById(R.id.img_ruta_llamar).performClick();
        Intent llamada = siguiente();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals(Uri.parse("tel:88881111"), llamada.getData());

        // a client stored first whose name holds the row's name
        sql("insert into clientes_tmp (rowid, Ced, Nombre, Apellido, Sinc) values (0, '999', 'Ana Maria', 'Lopez', 0)");
        // The payment screen must still receive the loan id and cedula of the row's own client,
        // not those of the earlier client whose name contains "Maria Lopez".
        fila.findViewById(R.id.abonar_ruta).performClick();
        Intent abono = siguiente();
        assertEquals(vista_abonos.class.getName(), abono.getComponent().getClassName());
        assertEquals("1", abono.getStringExtra("prestamo"));
        assertEquals("001-010190-0001A", abono.getStringExtra("id_cliente"));
        assertEquals("Maria Lopez", abono.getStringExtra("cliente"));
    }

    @Test
    public void sincronizar_envia_clientes_y_prestamos_y_refresca_estados() throws InterruptedException {
        MainActivity menu = abrir_menu();
        sql("insert into clientes_tmp values('777','Rosa','Diaz','Venta','Centro','8000','Sur',0)");
        // In this loan for the new client, the ninth and tenth values are the end and visit dates.
        // The visit is sent as "2026-1-8" and is expected on the server as 2026-01-08.
        sql("insert into prestamos values('50','777','1','800','8','120','20.0%','1','2027-1-1','2026-1-8',0,'',' ', 0, '')");
        // Loan 4 is already sent (eleventh value 1) and still pending (fourteenth value 0), so
        // only a state refresh can set its Estado to 1.
        sql("insert into prestamos values('4','001-030378-0003C','2','1500','6','300','20','3','','',1,'','', 0, '')");
        // picked without running the main looper, so the answers wait there until esperar
        ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sincr, 0);
        // a client saved once the upload was sent and before its answer is shown waits for the next sync
        for (long limite = System.currentTimeMillis() + 8000; System.currentTimeMillis() < limite; Thread.sleep(10)) {
            synchronized (servidor) {
                if (servidor.clientes.stream().anyMatch(c -> c.cedula.equals("777"))) break;
            }
        }
        sql("insert into clientes_tmp values('888','Ana','Ruiz','Venta','Centro','8001','Sur',0)");
        esperar(() -> "1".equals(valor("select Estado from prestamos where Id=4")));
        assertEquals("1", valor("select Sinc from clientes_tmp where Ced='777'"));
        // Client 888 was saved during the sync, so marking uploaded clients as sent must leave it
        // at Sinc 0.
        assertEquals("0", valor("select Sinc from clientes_tmp where Ced='888'"));
        // The uploaded loan is renumbered locally to the id the server returned, 7 here, and
        // flagged as sent.
        assertEquals("1", valor("select Sync from prestamos where Id=7 and Cliente='777'"));
        synchronized (servidor) {
            // The server puts the client on the logged-in user's route, 1, and stores the new loan
            // as pending (estado 0).
            assertTrue(servidor.clientes.stream().anyMatch(c -> c.cedula.equals("777") && c.ruta.equals("1")));
            assertTrue(servidor.prestamos.stream().anyMatch(p -> p.cedula.equals("777") && p.estado == 0 && p.visita.toString().equals("2026-01-08")));
        }
    }

    @Test
    public void salir_borra_la_sesion_y_cierra() {
        MainActivity menu = abrir_menu();
        cajon(menu, R.id.nav_salir);
        // Logging out deletes the session row and closes the menu.
        assertNull(valor("select Id from us_login"));
        assertTrue(menu.isFinishing());
    }
}
