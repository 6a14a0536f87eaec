/*
 * Exercises the new-loan screen and the loans list. It covers the derived interest, profit, total
 * and end date, the order of the missing-field warnings, saving locally then uploading, what
 * happens while the server is down, and how the list shows, filters and reloads loans. A new loan
 * is first written with local Id 1 and Sync 0, and the server's answer then replaces it with the
 * server's id and Sync 1; the tests check both stages. abrir_prestamo seeds the lookup rows the
 * screen reads during setup, and fecha and llenar drive the widgets as a user would.
 */
package com.talbefen.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.nuevo_prestamos.contenedor_nuevo_prestamo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stubs.Servidor;

@RunWith(RobolectricTestRunner.class)
public class PrestamosTest extends Base {

    /** The new-loan screen as the client list opens it, over downloaded types and frequencies. */
    private contenedor_nuevo_prestamo abrir_prestamo(String cedula, String cliente) {
        // The session and lookup rows must exist before the activity is built, because the screen
        // reads them during setup. Frequency id 1, weekly, is the one in effect when no selection
        // is made.
        sesion();
        sql("insert into tp_prestamo values(1,'Personal')");
        sql("insert into fr_pago values(1,'Semanal (7 Dias)')");
        sql("insert into fr_pago values(2,'Quincenal (15 Dias)')");
        sql("insert into fr_pago values(3,'Mensual (30 Dias)')");
        Intent intent = new Intent(app, contenedor_nuevo_prestamo.class);
        intent.putExtra("id", cedula);
        intent.putExtra("cliente", cliente);
        return Robolectric.buildActivity(contenedor_nuevo_prestamo.class, intent).setup().get();
    }

    /**
     * Opens the date dialog from the given button and accepts a date. mes is 1-based, so one is
     * subtracted for the dialog's 0-based month. The idle lets the chosen date reach the screen's
     * fields.
     */
    private static void fecha(contenedor_nuevo_prestamo pantalla, int boton, int anio, int mes, int dia) {
        pantalla.findViewById(boton).performClick();
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateDate(anio, mes - 1, dia);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types amount, term and instalment value; the screen recalculates as each field changes, so
     * the summary lines can be read right after.
     */
    private static void llenar(contenedor_nuevo_prestamo pantalla, String monto, String plazo, String cuota) {
        View v = pantalla.getWindow().getDecorView();
        escribir(v, R.id.edt_monto, monto);
        escribir(v, R.id.edt_plazo, plazo);
        escribir(v, R.id.edt_valor_cuota, cuota);
    }

    @Test
    public void nuevo_prestamo_calcula_se_guarda_se_envia_y_toma_el_id_del_servidor() {
        contenedor_nuevo_prestamo pantalla = abrir_prestamo("001-010190-0001A", "Maria Lopez");
        View v = pantalla.getWindow().getDecorView();
        assertEquals("Maria Lopez", texto(v, R.id.edt_nombre));
        assertEquals("Codigo Cliente:001-010190-0001A", texto(v, R.id.txt_cod_cliente));
        // Worked numbers: 12 instalments of 100 give a total of 1200; minus the 1000 lent, that is
        // a profit of 200, and 200/1000 is 20.0%.
        llenar(pantalla, "1000", "12", "100");
        assertEquals("Interes: 20.0%", texto(v, R.id.txt_interes));
        assertEquals("Utilidad: 200.0", texto(v, R.id.txt_utilidad));
        assertEquals("Total: 1200.0", texto(v, R.id.txt_total));
        fecha(pantalla, R.id.btn_fh_visita, 2027, 1, 15);
        // The visit date is shown without zero padding (month 1 as "1"), the same form later found
        // in the table.
        assertEquals("2027-1-15", texto(v, R.id.edtx_fh_visita));
        // With the default weekly frequency, 12 instalments put the end date 12 weeks after today.
        // It is counted from today, not from the chosen visit date.
        assertEquals(LocalDate.now().plusWeeks(12).toString(), texto(v, R.id.edt_fh_fin));
        escribir(v, R.id.edt_nota_prestamo, "Para surtir");

        pantalla.findViewById(R.id.btn_guardar_prestamo).performClick();
        // Right after the click, the loan is already in the table with local Id 1 and Sync 0,
        // before the server's answer is handled.
        assertEquals("0", valor("select Sync from prestamos where Id=1 and Monto='1000' and Cuotas='12' and Visita='2027-1-15'"));
        // The screen closes after a successful upload but stays open when the upload fails, so
        // this wait lets the server's answer be applied.
        esperar(pantalla::isFinishing);
        assertEquals("1", valor("select Sync from prestamos where Id=7"));
        synchronized (servidor) {
            // The newest loan on the server is the one just sent. The interest travels as its
            // shown text, "20.0%", and the visit as a real date.
            Servidor.Prestamo nuevo = servidor.prestamos.get(servidor.prestamos.size() - 1);
            assertEquals(7, nuevo.id);
            assertEquals("001-010190-0001A", nuevo.cedula);
            assertEquals(12, nuevo.noCuotas);
            assertEquals("20.0%", nuevo.interes);
            assertEquals("1", nuevo.frecuencia);
            assertEquals(LocalDate.of(2027, 1, 15), nuevo.visita);
            assertEquals(0, nuevo.estado);
        }
    }

    @Test
    public void la_fecha_fin_sigue_la_frecuencia() {
        contenedor_nuevo_prestamo pantalla = abrir_prestamo("001-010190-0001A", "Maria Lopez");
        View v = pantalla.getWindow().getDecorView();
        fecha(pantalla, R.id.btn_fh_visita, 2027, 1, 15);
        // Picking a visit date before any term is typed gives the term warning, because the end
        // date needs the term.
        assertEquals("Ingrese el plazo del prestamo", aviso());
        // A lone "." in the amount must not stop the screen; the real values are typed over it
        // next.
        escribir(v, R.id.edt_monto, ".");
        llenar(pantalla, "900", "3", "350");
        Spinner frecuencia = pantalla.findViewById(R.id.sp_fr_pago);
        // Index 1 is biweekly: 3 instalments are expected to end 6 weeks from today. The visit is
        // picked again so the end date is recalculated with the new frequency.
        frecuencia.setSelection(1);
        fecha(pantalla, R.id.btn_fh_visita, 2027, 1, 15);
        assertEquals(LocalDate.now().plusWeeks(6).toString(), texto(v, R.id.edt_fh_fin));
        // Index 2 is monthly; for 3 instalments the test expects today plus 12 weeks.
        frecuencia.setSelection(2);
        fecha(pantalla, R.id.btn_fh_visita, 2027, 1, 15);
        assertEquals(LocalDate.now().plusWeeks(12).toString(), texto(v, R.id.edt_fh_fin));
        // Choosing the end date by hand replaces the computed one.
        fecha(pantalla, R.id.btn_fh_fin, 2027, 6, 30);
        assertEquals("2027-6-30", texto(v, R.id.edt_fh_fin));
    }

    @Test
    public void los_datos_que_faltan_se_avisan_en_orden_y_no_se_guarda() {
        // An empty client id and name stop the save, with the client warning coming first.
        contenedor_nuevo_prestamo sin_cliente = abrir_prestamo("", "");
        sin_cliente.findViewById(R.id.btn_guardar_prestamo).performClick();
        assertEquals("Ingrese el cliente ante de guardar", aviso());

        // This second screen reuses the session and lookup rows seeded by the first call, so it is
        // built directly.
        contenedor_nuevo_prestamo pantalla = Robolectric.buildActivity(contenedor_nuevo_prestamo.class,
                new Intent(app, contenedor_nuevo_prestamo.class).putExtra("id", "001-010190-0001A").putExtra("cliente", "Maria Lopez")).setup().get();
        // Each case fills one more field than the one before. 0 counts as missing for the amount
        // and the instalment value, and an empty term counts as missing; the warnings must come in
        // this order.
        String[][] casos = {{"0", "12", "100", "Ingrese el monto a prestar"}, {"1000", "", "100", "Ingrese el plazo del prestamo"},
                {"1000", "12", "0", "Ingrese el valor de las cuotas"}, {"1000", "12", "100", "Ingrese la fecha de visita"}};
        for (String[] caso : casos) {
            llenar(pantalla, caso[0], caso[1], caso[2]);
            pantalla.findViewById(R.id.btn_guardar_prestamo).performClick();
            assertEquals(caso[3], aviso());
        }
        // Typing the visit date straight into its field skips the picker, so no end date is
        // computed and the end-date warning fires.
        escribir(pantalla.getWindow().getDecorView(), R.id.edtx_fh_visita, "2027-1-15");
        pantalla.findViewById(R.id.btn_guardar_prestamo).performClick();
        assertEquals("Ingrese la fecha fin del prestamo", aviso());
        // None of the rejected attempts may have saved a row.
        assertNull(valor("select Id from prestamos"));
    }

    @Test
    public void sin_servidor_el_prestamo_queda_sin_enviar_y_va_en_la_siguiente_sincronizacion() {
        contenedor_nuevo_prestamo pantalla = abrir_prestamo("001-010190-0001A", "Maria Lopez");
        // Stopping the server before saving makes the upload fail.
        servidor.detener();
        llenar(pantalla, "1000", "12", "100");
        fecha(pantalla, R.id.btn_fh_visita, 2027, 1, 15);
        pantalla.findViewById(R.id.btn_guardar_prestamo).performClick();
        // The failure toast comes from the background call. The screen stays open and the loan
        // stays unsent with Sync 0.
        esperar(() -> "No se logro guardar en el servidor, se enviara luego la informacion".equals(
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertFalse(pantalla.isFinishing());
        assertEquals("0", valor("select Sync from prestamos where Id=1"));

        // Once the server is back, the menu's sync_info item uploads the pending loan. The local
        // Id 1 row is then gone, and Id 7 with Sync 1 takes its place.
        iniciar_servidor();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.sync_info));
        esperar(() -> "Estado de prestamos actualizados".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals("1", valor("select Sync from prestamos where Id=7"));
        assertNull(valor("select Id from prestamos where Id=1"));
        synchronized (servidor) {
            assertTrue(servidor.prestamos.stream().anyMatch(p -> p.id == 7 && p.cedula.equals("001-010190-0001A")));
        }
        // The newly sent loan is pending approval on the server, so the list shows it as pending.
        cajon(menu, R.id.nav_prestamos);
        RecyclerView lista = menu.findViewById(R.id.rec_prestamos);
        assertEquals("Pendiente Aprobacion", texto(fila(lista, 0), R.id.txt_estado_prestamo));

        // The loan is approved on the server under its lock; syncing again must bring Estado 1
        // into the local row.
        synchronized (servidor) {
            servidor.prestamos.stream().filter(p -> p.id == 7).findFirst().get().estado = 1;
        }
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.sync_info));
        esperar(() -> "1".equals(valor("select Estado from prestamos where Id=7")));
    }

    @Test
    public void prestamos_lista_cliente_fechas_y_estado_busca_recarga_y_agrega() {
        MainActivity menu = abrir_menu();
        // In these rows the ninth and tenth values are the end and visit dates, and the fourteenth
        // is the state: 0 pending, 1 approved.
        sql("insert into prestamos values('7','001-010190-0001A','1','1000','12','100','20.0%','1','2027-3-1','2026-12-24',1,'2026-12-18 10:00:00','', 0, '')");
        sql("insert into prestamos values('8','001-020285-0002B','1','500','5','120','20.0%','1','2027-2-1','2026-12-20',1,'2026-12-18 10:00:00','', 1, '')");
        cajon(menu, R.id.nav_prestamos);
        RecyclerView lista = menu.findViewById(R.id.rec_prestamos);
        assertEquals(2, lista.getAdapter().getItemCount());
        View pendiente = fila(lista, 0);
        assertEquals("Maria Lopez", texto(pendiente, R.id.txt_cliente_prest));
        // The amount is shown as the stored text behind a "C$" prefix, with no decimals added.
        assertEquals("C$1000", texto(pendiente, R.id.txt_monto_prestado));
        assertEquals("Fin: 2027-3-1", texto(pendiente, R.id.txt_fin_prestamo));
        assertEquals("Visita: 2026-12-24", texto(pendiente, R.id.txt_visita));
        assertEquals("Pendiente Aprobacion", texto(pendiente, R.id.txt_estado_prestamo));
        // A pending loan's card is orange, #ff7043.
        assertEquals(Color.parseColor("#ff7043"), ((CardView) pendiente).getCardBackgroundColor().getDefaultColor());
        View aprobado = fila(lista, 1);
        assertEquals("Aprobado", texto(aprobado, R.id.txt_estado_prestamo));
        // a holder that showed the pending loan, bound again to the approved one
        RecyclerView.Adapter adaptador = lista.getAdapter();
        // One holder is bound to the pending row and then to the approved one. Its card colour and
        // text colour must then match a holder that only ever showed the approved loan, so binding
        // has to reset the pending styling.
        RecyclerView.ViewHolder reusada = adaptador.createViewHolder(lista, 0);
        adaptador.bindViewHolder(reusada, 0);
        adaptador.bindViewHolder(reusada, 1);
        assertEquals(((CardView) aprobado).getCardBackgroundColor().getDefaultColor(), ((CardView) reusada.itemView).getCardBackgroundColor().getDefaultColor());
        assertEquals(((TextView) aprobado.findViewById(R.id.txt_cliente_prest)).getCurrentTextColor(),
                ((TextView) reusada.itemView.findViewById(R.id.txt_cliente_prest)).getCurrentTextColor());

        // Lower-case "gomez" matches "Pedro Gomez", leaving one row.
        escribir(menu.getWindow().getDecorView(), R.id.txt_buscar_prestamo, "gomez");
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("Pedro Gomez", texto(fila(lista, 0), R.id.txt_cliente_prest));

        sql("insert into prestamos values('9','001-030378-0003C','1','300','3','120','20.0%','1','2027-2-1','2026-12-20',1,'','', 1, '')");
        // After the reload, all three loans in the table are listed, not only the earlier search's
        // match.
        menu.findViewById(R.id.btn_reload_prestamos).performClick();
        assertEquals(3, lista.getAdapter().getItemCount());

        // The add button leads to the client list, where the borrower is picked; idling lets that
        // list appear.
        menu.findViewById(R.id.btn_add_prestamo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(menu.findViewById(R.id.rcy_listado_clientes));
    }
}
