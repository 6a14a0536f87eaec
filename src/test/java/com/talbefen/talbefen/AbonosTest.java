/*
 * Robolectric tests of the loan account screen, the payment screen and the stored-payments list,
 * each run against the stub server that Base starts with its seed data. Helpers open a screen with
 * the intent extras and SQLite rows it reads, pick a date in the latest DatePickerDialog and find
 * a ticket PDF by payment id. Each test drives the UI, runs the main looper until Volley's answers
 * land, and then checks the screen, the local tables, the started intents, the PDF text and the
 * server's records. Every helper that opens a screen stores the login row first.
 */
package com.talbefen.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.abonos.abonar_prestamo;
import com.talbefen.talbefen.abonos.vista_abonos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import stubs.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AbonosTest extends Base {

    /** The loan account as the route row or the client list opens it. */
    private vista_abonos abrir_cuenta(String cliente, String cedula, String prestamo) {
        // The login row has to be stored before the activity is built, because the screen is
        // created in setup().
        sesion();
        Intent intent = new Intent(app, vista_abonos.class).putExtra("cliente", cliente).putExtra("id_cliente", cedula).putExtra("prestamo", prestamo);
        vista_abonos cuenta = Robolectric.buildActivity(vista_abonos.class, intent).setup().get();
        RecyclerView historial = cuenta.findViewById(R.id.rc_abonos_historial);
        // The wait returns only once the history has at least one row, so the server's answer has
        // been applied before any assertion runs.
        esperar(() -> historial.getAdapter() != null && historial.getAdapter().getItemCount() > 0);
        return cuenta;
    }

    private static void elegir_fecha(int anio, int mes, int dia) {
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so elegir_fecha(2027, 2, 3) sets month index
        // 1, which is February.
        dialogo.updateDate(anio, mes - 1, dia);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the date listener run before the caller reads the field it fills.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private abonar_prestamo abrir_abono() {
        sesion();
        // A pending row with Id 1 is inserted so the tests can check that saving a payment deletes
        // it.
        sql("insert into pendientes values(1,'Maria Lopez','Del parque 2c al sur','Pulperia','88881111')");
        // This creates the tickets folder; CierreTest shows that generar_ticket fails without it.
        new funciones().generar_carpeta();
        Intent intent = new Intent(app, abonar_prestamo.class).putExtra("id_prestamo", "1").putExtra("cliente", "Maria Lopez");
        return Robolectric.buildActivity(abonar_prestamo.class, intent).setup().get();
    }

    private static File ticket(String abono) {
        // The app writes each ticket as <payment id>.pdf in the talbefen folder, so payment 7
        // becomes talbefen/7.pdf.
        return new File(Environment.getExternalStorageDirectory(), "talbefen/" + abono + ".pdf");
    }

    @Test
    public void cuenta_del_prestamo_muestra_saldo_mora_atraso_e_historial() {
        vista_abonos cuenta = abrir_cuenta("Pedro Gomez", "001-020285-0002B", "2");
        View v = cuenta.getWindow().getDecorView();
        assertTrue(((Spinner) cuenta.findViewById(R.id.ls_prestamos_abonos)).getSelectedItem().toString().startsWith("2-Comercial-"));
        // The amounts come from loan 2 in the seed: 2500 lent, 375 paid, so the balance is 2500 −
        // 375 = 2125.0.
        assertEquals("2500", texto(v, R.id.txt_va_monto));
        assertEquals("2000", texto(v, R.id.txt_ab_capital));
        assertEquals("375", texto(v, R.id.txt_va_abonado));
        assertEquals("2125.0", texto(v, R.id.txt_va_saldo));
        assertEquals("37.5", texto(v, R.id.txt_va_mora));
        // The total is balance plus late fee: 2125 + 37.5 = 2162.5.
        assertEquals("2162.5", texto(v, R.id.txt_ab_saldo_total));
        assertEquals("Atrazado", texto(v, R.id.txt_ab_estado_prestamo));
        assertEquals("4", texto(v, R.id.txt_abono_cuota_atraso));
        // A loan in arrears turns the client's name red; the next test checks the opposite case.
        assertEquals(Color.RED, ((TextView) cuenta.findViewById(R.id.nombre_cliente_abono)).getCurrentTextColor());
        RecyclerView historial = cuenta.findViewById(R.id.rc_abonos_historial);
        assertEquals(2, historial.getAdapter().getItemCount());
        assertEquals("250", texto(fila(historial, 0), R.id.txt_monto_abono_hist));
        assertEquals("Abono parcial", texto(fila(historial, 1), R.id.txt_nota_abono_hist));

        // Tapping "abonar" must start abonar_prestamo with the loan id and the client name as
        // extras.
        cuenta.findViewById(R.id.cardview_abonar).performClick();
        Intent abono = siguiente();
        assertEquals(abonar_prestamo.class.getName(), abono.getComponent().getClassName());
        assertEquals("2", abono.getStringExtra("id_prestamo"));
        assertEquals("Pedro Gomez", abono.getStringExtra("cliente"));

        // Reloading downloads the history again, and it must still contain exactly two rows, not
        // four.
        cuenta.onOptionsItemSelected(new RoboMenuItem(R.id.abn_recargar));
        esperar(() -> historial.getAdapter().getItemCount() == 2);
        cuenta.onOptionsItemSelected(new RoboMenuItem(R.id.back_lb));
        assertTrue(cuenta.isFinishing());
    }

    @Test
    public void sin_mora_la_cuenta_suma_cero_y_el_cliente_no_se_marca() {
        vista_abonos cuenta = abrir_cuenta("Maria Lopez", "001-010190-0001A", "0");
        View v = cuenta.getWindow().getDecorView();
        // With no late fee the total is the balance alone, 1100.0 + 0.
        assertEquals("0", texto(v, R.id.txt_va_mora));
        assertEquals("1100.0", texto(v, R.id.txt_ab_saldo_total));
        assertEquals("Al dia", texto(v, R.id.txt_ab_estado_prestamo));
        assertNotEquals(Color.RED, ((TextView) cuenta.findViewById(R.id.nombre_cliente_abono)).getCurrentTextColor());
    }

    @Test
    public void mover_visita_cambia_la_fecha_en_el_servidor_y_quita_el_pendiente() {
        // The pending row for loan 2 lets the test check that moving the visit deletes it.
        sql("insert into pendientes values(2,'Pedro Gomez','Frente a la iglesia','Taller','88882222')");
        vista_abonos cuenta = abrir_cuenta("Pedro Gomez", "001-020285-0002B", "2");
        cuenta.findViewById(R.id.saltar_fecha).performClick();
        elegir_fecha(2027, 2, 3);
        esperar(() -> "Cambio de fecha realizado".equals(aviso()));
        // After the success notice the screen stays open; it finishes only once that notice is
        // accepted.
        assertFalse(cuenta.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cuenta.isFinishing());
        assertNull(valor("select Id from pendientes where Id=2"));
        synchronized (servidor) {
            // prestamos.get(1) is the seed's second loan, the one with id 2 opened above; its
            // visit must now be the date that was picked.
            assertEquals(LocalDate.of(2027, 2, 3), servidor.prestamos.get(1).visita);
        }
    }

    @Test
    public void abonar_envia_guarda_quita_el_pendiente_y_abre_el_ticket() throws Exception {
        abonar_prestamo pantalla = abrir_abono();
        View v = pantalla.getWindow().getDecorView();
        assertEquals("Prestamo No:1", texto(v, R.id.txt_id_prestamo));
        // The amount and note are typed into the fields, but the visit date is set only through
        // the picker.
        escribir(v, R.id.edt_abono_monto, "100");
        escribir(v, R.id.edt_abono_nota, "Cuota 2");
        pantalla.findViewById(R.id.btn_visita_abono).performClick();
        elegir_fecha(2027, 1, 8);
        // The field keeps the picker's numbers without zero padding, so the date is 2027-1-8.
        assertEquals("2027-1-8", texto(v, R.id.edt_abono_visita));

        pantalla.onOptionsItemSelected(new RoboMenuItem(R.id.guardar_abono));
        // Saving first posts to the server and then writes the ticket, so the wait holds until the
        // PDF viewer intent has been started.
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent visor = siguiente();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertEquals("application/pdf", visor.getType());
        assertEquals("com.talbefen.talbefen.fileprovider", visor.getData().getAuthority());
        // The server gives this payment id 7, so the ticket is 7.pdf; Juan Perez is the collector
        // name from the login row stored by sesion().
        String texto = pdf(ticket("7"));
        assertTrue(texto, texto.contains("Saldo: 1000"));
        assertTrue(texto, texto.contains("Cliente: Maria Lopez"));
        assertTrue(texto, texto.contains("Juan Perez"));

        assertEquals("100", valor("select Monto from abonos where Abono=7 and Prestamo='1' and Cliente='Maria Lopez' and Visita='2027-1-8'"));
        // The pending row for loan 1 must be deleted once the payment is saved.
        assertNull(valor("select Id from pendientes where Id=1"));
        synchronized (servidor) {
            Servidor.Abono abono = servidor.abonos.get(servidor.abonos.size() - 1);
            assertEquals(7, abono.id);
            // The payment is recorded under user "1", the id from the stored login row.
            assertEquals("1", abono.us);
            assertEquals("Cuota 2", abono.nota);
            assertEquals(LocalDate.of(2027, 1, 8), servidor.prestamos.get(0).visita);
        }
        // A second save on the same screen must not send anything again; it only shows this
        // notice.
        pantalla.onOptionsItemSelected(new RoboMenuItem(R.id.guardar_abono));
        assertEquals("Ya se encuentra guardado", aviso());
    }

    @Test
    public void sin_monto_o_sin_visita_avisa_y_no_envia_nada_y_cancelar_vuelve_al_menu() {
        abonar_prestamo pantalla = abrir_abono();
        View v = pantalla.getWindow().getDecorView();
        escribir(v, R.id.edt_abono_visita, "2027-1-8");
        pantalla.onOptionsItemSelected(new RoboMenuItem(R.id.guardar_abono));
        // Each empty field blocks the save with its own notice before any request goes out.
        assertEquals("Ingrese la cantidad a abonar", aviso());
        escribir(v, R.id.edt_abono_monto, "100");
        escribir(v, R.id.edt_abono_visita, "");
        pantalla.onOptionsItemSelected(new RoboMenuItem(R.id.guardar_abono));
        assertEquals("Ingrese la fecha de visita", aviso());
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (servidor) {
            // Six is the seed's payment count, so no payment reached the server.
            assertEquals(6, servidor.abonos.size());
        }

        pantalla.onOptionsItemSelected(new RoboMenuItem(R.id.cancelar_abono));
        // Cancel returns to MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), siguiente().getComponent().getClassName());
        assertTrue(pantalla.isFinishing());
    }

    private MainActivity abrir_abonos_ingresados() {
        MainActivity menu = abrir_menu();
        new funciones().generar_carpeta();
        // Two payments are stored with ids 7 and 3, for loans 1 and 2, so the list, search and
        // reprint have rows to use.
        sql("insert into abonos values(7,'2026-12-18 10:00:00','100','Cuota 2','1','2027-1-8','1','Maria Lopez')");
        sql("insert into abonos values(3,'2026-12-18 11:00:00','125','Abono parcial','1','2027-1-8','2','Pedro Gomez')");
        cajon(menu, R.id.nav_abonos);
        return menu;
    }

    @Test
    public void abonos_ingresados_lista_busca_reimprime_y_agrega() throws Exception {
        MainActivity menu = abrir_abonos_ingresados();
        RecyclerView lista = menu.findViewById(R.id.rc_vista_abonos);
        assertEquals(2, lista.getAdapter().getItemCount());
        // The amount is shown with a C$ prefix.
        assertEquals("C$100", texto(fila(lista, 0), R.id.v_ab_monto));

        escribir(menu.getWindow().getDecorView(), R.id.btn_buscar_ruta, "pedro");
        // The search is typed in lowercase and still finds Pedro Gomez, so matching ignores case.
        assertEquals(1, lista.getAdapter().getItemCount());
        View fila = fila(lista, 0);
        assertEquals("Pedro Gomez", texto(fila, R.id.v_ab_cliente));
        fila.findViewById(R.id.reimprimir).performClick();
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/pdf", siguiente().getType());
        String texto = pdf(ticket("3"));
        // The ticket that is generated again shows loan 2's current balance, 2125, and the payment
        // number.
        assertTrue(texto, texto.contains("Saldo: 2125"));
        assertTrue(texto, texto.contains("Abono No: 3"));

        menu.findViewById(R.id.btn_add_abono).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button switches to the client list, from which a loan can be picked.
        assertNotNull(menu.findViewById(R.id.rcy_listado_clientes));
    }

    @Test
    public void un_ticket_ya_guardado_se_reabre_sin_pedirlo() throws Exception {
        MainActivity menu = abrir_abonos_ingresados();
        // The ticket file is written before the server is stopped, so reprinting can only succeed
        // by using the stored file.
        Files.write(ticket("7").toPath(), "guardado".getBytes());
        servidor.detener();
        RecyclerView lista = menu.findViewById(R.id.rc_vista_abonos);
        fila(lista, 0).findViewById(R.id.reimprimir).performClick();
        // The intent is there without any waiting, and the file still holds "guardado", so
        // reprinting opened the existing PDF and did not build a new one.
        Intent visor = siguiente();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertTrue(visor.getData().toString().endsWith("/7.pdf"));
        assertEquals("guardado", new String(Files.readAllBytes(ticket("7").toPath())));
    }
}
