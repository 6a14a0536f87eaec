/*
 * Tests of the client list and the new-client form, against Base's stub server. abrir_clientes
 * opens MainActivity after its downloads and picks the clients entry in the drawer;
 * abrir_nuevo_cliente also opens the form; llenar fills all seven fields and presses save. The
 * tests check search and the row actions (call, new loan, account), that a saved client is stored
 * in clientes_tmp with Sinc 0 until the server accepts it and 1 after that, the notices for empty
 * fields, and that a client saved while the server is down is sent by a later sync.
 */
package com.talbefen.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.abonos.vista_abonos;
import com.talbefen.talbefen.nuevo_prestamos.contenedor_nuevo_prestamo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ClientesTest extends Base {

    private MainActivity abrir_clientes() {
        MainActivity menu = abrir_menu();
        cajon(menu, R.id.nav_cliente);
        return menu;
    }

    private MainActivity abrir_nuevo_cliente() {
        MainActivity menu = abrir_clientes();
        menu.findViewById(R.id.btn_add_cliente).performClick();
        // Idling lets the fragment swap finish, so the form fields exist before llenar looks them
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /**
     * Business and neighborhood are fixed to "Venta de ropa" and "Centro"; the save is pressed
     * last, after every field is set.
     */
    private void llenar(MainActivity menu, String nombre, String apellido, String direccion, String telefono, String cedula) {
        escribir(menu.getWindow().getDecorView(), R.id.txt_nombre_cliente, nombre);
        escribir(menu.getWindow().getDecorView(), R.id.txt_apellido_cliente, apellido);
        escribir(menu.getWindow().getDecorView(), R.id.txt_dir_cliente, direccion);
        escribir(menu.getWindow().getDecorView(), R.id.txt_tp_neg_cliente, "Venta de ropa");
        escribir(menu.getWindow().getDecorView(), R.id.txt_telefono_cliente, telefono);
        escribir(menu.getWindow().getDecorView(), R.id.txt_cedula_cliente, cedula);
        escribir(menu.getWindow().getDecorView(), R.id.txt_barrio, "Centro");
        menu.findViewById(R.id.btn_guardar_cliente).performClick();
    }

    @Test
    public void clientes_lista_busca_y_abre_llamada_prestamo_y_abonos() {
        MainActivity menu = abrir_clientes();
        RecyclerView lista = menu.findViewById(R.id.rcy_listado_clientes);
        // The seed has three clients; abrir_menu has already waited for all three rows.
        assertEquals(3, lista.getAdapter().getItemCount());

        escribir(menu.getWindow().getDecorView(), R.id.txt_cliente_buscar, "pedro g");
        // "pedro g" matches across the space between first and last name, which leaves one row.
        assertEquals(1, lista.getAdapter().getItemCount());
        View fila = fila(lista, 0);
        assertEquals("Pedro Gomez", texto(fila, R.id.txt_nombre));
        assertEquals("001-020285-0002B", texto(fila, R.id.txt_cod_cliente));
        // The row shows the cedula in the code field and the neighborhood from the seed.
        assertEquals("El Carmen", texto(fila, R.id.txt_barrio));

        fila.findViewById(R.id.btn_llamar_cliente).performClick();
        assertEquals(Uri.parse("tel:88882222"), siguiente().getData());
        fila.findViewById(R.id.btn_add_prest_client).performClick();
        Intent prestamo = siguiente();
        assertEquals(contenedor_nuevo_prestamo.class.getName(), prestamo.getComponent().getClassName());
        assertEquals("001-020285-0002B", prestamo.getStringExtra("id"));
        assertEquals("Pedro Gomez", prestamo.getStringExtra("cliente"));
        fila.findViewById(R.id.btn_add_abonado_client).performClick();
        Intent abonos = siguiente();
        assertEquals(vista_abonos.class.getName(), abonos.getComponent().getClassName());
        // Opened from the client list, the account screen gets prestamo "0", the same value
        // AbonosTest uses for Maria Lopez.
        assertEquals("0", abonos.getStringExtra("prestamo"));

        menu.findViewById(R.id.btn_add_cliente).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(menu.findViewById(R.id.txt_nombre_cliente));
    }

    @Test
    public void nuevo_cliente_se_guarda_se_envia_y_queda_sincronizado() {
        MainActivity menu = abrir_nuevo_cliente();
        llenar(menu, "Rosa", "O'Neil", "Del mercado 1c al este", "88885555", "001-050599-0005E");
        // The apostrophe in O'Neil is stored intact; the check query doubles it ('') to match it
        // in SQL.
        assertEquals("Rosa", valor("select Nombre from clientes_tmp where Ced='001-050599-0005E' and Apellido='O''Neil'"));
        // Sinc changes from 0 to 1 once the server has accepted the client.
        esperar(() -> "1".equals(valor("select Sinc from clientes_tmp where Ced='001-050599-0005E'")));
        // An empty cedula field shows that the form was cleared after saving.
        assertEquals("", texto(menu.getWindow().getDecorView(), R.id.txt_cedula_cliente));
        synchronized (servidor) {
            assertTrue(servidor.clientes.stream().anyMatch(c -> c.cedula.equals("001-050599-0005E")
                    && c.apellido.equals("O'Neil") && c.ruta.equals("1") && c.barrio.equals("Centro")));
        }
    }

    @Test
    public void un_campo_vacio_muestra_su_aviso_y_no_guarda() {
        MainActivity menu = abrir_nuevo_cliente();
        llenar(menu, "Rosa", "Diaz", "Centro", "", "001-050599-0005E");
        // An empty phone shows its own notice.
        assertEquals("Ingrese el numero de telefono", aviso());
        llenar(menu, "Rosa", "", "Centro", "88885555", "001-050599-0005E");
        // An empty surname does too, and neither attempt writes a row.
        assertEquals("Ingrese el apellido", aviso());
        assertNull(valor("select Ced from clientes_tmp where Ced='001-050599-0005E'"));
    }

    @Test
    public void sin_servidor_el_cliente_queda_sin_enviar_y_va_en_la_siguiente_sincronizacion() {
        MainActivity menu = abrir_nuevo_cliente();
        servidor.detener();
        llenar(menu, "Rosa", "Diaz", "Centro", "88885555", "001-050599-0005E");
        // The form clears even while the server is down, so the local save does not wait for the
        // network.
        esperar(() -> "".equals(texto(menu.getWindow().getDecorView(), R.id.txt_cedula_cliente)));
        // The client stays with Sinc 0, which marks it as not yet sent.
        assertEquals("0", valor("select Sinc from clientes_tmp where Ced='001-050599-0005E'"));

        iniciar_servidor();
        // The sync menu entry sends the unsent client, and Sinc becomes 1.
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.sync_info));
        esperar(() -> "1".equals(valor("select Sinc from clientes_tmp where Ced='001-050599-0005E'")));
        synchronized (servidor) {
            assertTrue(servidor.clientes.stream().anyMatch(c -> c.cedula.equals("001-050599-0005E")));
        }
    }
}
