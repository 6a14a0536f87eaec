/*
 * Tests of the day's close and of PDF ticket writing. The close test fills loans and payments,
 * checks the totals the close screen shows, and then presses close twice: first with the server
 * stopped, where nothing may be deleted, then against a fresh server, where every local table and
 * the login must be cleared and the server must record the loans and the close. The ticket test
 * writes a PDF into the folder that generar_carpeta creates, reads its text back, and checks that
 * a missing folder gives a toast and no file.
 */
package com.talbefen.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class CierreTest extends Base {

    @Test
    public void cierre_muestra_totales_limpia_los_datos_y_cierra_la_sesion() {
        MainActivity menu = abrir_menu();
        // Three loans are inserted; the last one has 0 in the eleventh column, unlike the first
        // two.
        sql("insert into prestamos values('7','001-010190-0001A','1','1000','12','100','20.0%','1','2027-3-1','2026-12-24',1,'','', 1, '')");
        sql("insert into prestamos values('8','001-020285-0002B','1','500','5','120','20.0%','1','2027-2-1','2026-12-20',1,'','', 1, '')");
        sql("insert into abonos values(7,'2026-12-18 10:00:00','100','Cuota 2','1','2027-1-8','1','Maria Lopez')");
        sql("insert into abonos values(8,'2026-12-18 11:00:00','50.5','Abono','1','2027-1-8','2','Pedro Gomez')");
        sql("insert into prestamos values('1','001-030378-0003C','1','300','3','120','20.0%','1','2027-2-1','2026-12-20',0,'','', 0, '')");
        cajon(menu, R.id.nav_cierre);
        View v = menu.getWindow().getDecorView();
        // The loan total adds all three amounts, whatever that flag is: 1000 + 500 + 300 = 1800.0.
        assertEquals("1800.0", texto(v, R.id.txt_cierre_pres));
        // The payment total is 100 + 50.5 = 150.5.
        assertEquals("150.5", texto(v, R.id.txt_cierre_abono));

        servidor.detener();
        menu.findViewById(R.id.btn_cierre).performClick();
        esperar(() -> "No se conecto con el servidor, intente mas luego".equals(aviso()));
        // When the close fails, the local loans and pending rows must be left untouched.
        assertEquals("3", valor("select count(*) from prestamos"));
        assertEquals("2", valor("select count(*) from pendientes"));

        // This starts a new stub server and points url_servidor at it, so the second press reaches
        // a live server.
        iniciar_servidor();
        menu.findViewById(R.id.btn_cierre).performClick();
        esperar(menu::isFinishing);
        // A successful close empties the loans, payments and pending tables, then finishes
        // MainActivity.
        assertNull(valor("select Id from prestamos"));
        assertNull(valor("select Abono from abonos"));
        assertNull(valor("select Id from pendientes"));
        assertEquals("Cierre realizado", aviso());
        // The login row is deleted as well, which ends the session.
        assertNull(valor("select Id from us_login"));
        synchronized (servidor) {
            // The local loan stored with id '1' for cedula 001-030378-0003C is held by the server
            // as loan 7 with 3 installments.
            assertTrue(servidor.prestamos.stream().anyMatch(p -> p.id == 7 && p.cedula.equals("001-030378-0003C") && p.noCuotas == 3));
            assertEquals(1, servidor.cierres.size());
            assertEquals("1", servidor.cierres.get(0).us);
            // The close is recorded under user "1" with today's date.
            assertEquals(LocalDate.now(), servidor.cierres.get(0).fecha);
        }
    }

    @Test
    public void generar_ticket_escribe_el_pdf_y_avisa_si_no_puede() throws Exception {
        new funciones().generar_carpeta();
        File ticket = new File(Environment.getExternalStorageDirectory(), "talbefen/prueba.pdf");
        // The arguments are client, note, amount, output path and loan number, and each of them
        // must appear in the PDF text.
        new funciones().generar_ticket(app, "Maria Lopez", "Cuota 2", "100", ticket.getPath(), "1");
        String texto = pdf(ticket);
        assertTrue(texto, texto.contains("Valor Abono: C$ 100"));
        assertTrue(texto, texto.contains("Prestamo No : 1"));
        assertTrue(texto, texto.contains("Maria Lopez"));
        assertTrue(texto, texto.contains("Cuota 2"));

        File sin_carpeta = new File(Environment.getExternalStorageDirectory(), "no_existe/prueba.pdf");
        new funciones().generar_ticket(app, "Maria Lopez", "Cuota 2", "100", sin_carpeta.getPath(), "1");
        assertEquals("Error al generar el pdf", ShadowToast.getTextOfLatestToast());
        // When the folder does not exist, generar_ticket shows a toast and leaves no partial file
        // behind.
        assertFalse(sin_carpeta.exists());
    }
}
