/*
 * Shared helpers that the screens create as needed: the server base URL, a system timestamp,
 * spinner filling, local SQLite access, folder creation and a small PDF receipt. The database
 * helpers open a new bd_sqlite connection and close it before they return, except Cursor_sqlite,
 * whose connection stays open until the caller closes the returned cursor. Arreglo_Datos_SQLITE
 * and clientes_sincronizados share one list format, each value followed by a semicolon.
 */
package com.talbefen.talbefen;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class funciones {
    /**
     * Taken from the url_servidor system property when set, otherwise the default. Callers append
     * endpoint names such as cierre.php directly, so the value has to end with a slash.
     */
    public String url_servidor = System.getProperty("url_servidor", "http://www.servidor.example/sistema/mysql/movil/");

    /**
     * Overwritten by crud_sqlite, Arreglo_Datos_SQLITE and clientes_sincronizados on each call, so
     * it holds their last connection; Cursor_sqlite uses a local instead, tying its wrapper to its
     * own connection.
     */
    public bd_sqlite bd;

    public String Fecha_Sistema() {
        DateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formato.format(new Date());
    }

    public void Llenar_Spinner(Context ctx, List<String> datos, Spinner sp) {
        ArrayAdapter<String> adap = new ArrayAdapter<String>(ctx, R.layout.support_simple_spinner_dropdown_item, datos);
        adap.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        sp.setAdapter(adap);
    }

    //Comando sqlite
    public void crud_sqlite(Context ctx, String consulta) {
        bd = new bd_sqlite(ctx);
        bd.Abrir();
        bd.db.execSQL(consulta);
        bd.Cerrar();
    }

    public  Cursor Cursor_sqlite(Context ctx, String consulta) {
        bd_sqlite bd = new bd_sqlite(ctx);
        bd.Abrir();
        // Closing the cursor also closes the database it was read from.
        return new CursorWrapper(bd.db.rawQuery(consulta, null)) {
            @Override
            public void close() {
                super.close();
                bd.Cerrar();
            }
        };
    }

    /**
     * Builds "select columna from tabla where condicion" and appends each value plus a semicolon,
     * so rows A and B give "A;B;" and no rows give an empty string. A null value becomes the text
     * null, since String.format prints null that way.
     */
    public String Arreglo_Datos_SQLITE(Context ctx, String columna, String tabla, String condicion) {
        bd = new bd_sqlite(ctx);
        bd.Abrir();
        String consulta = String.format("select %s from %s where %s", columna, tabla, condicion);
        String datos_res = "";

        Cursor cursor = bd.db.rawQuery(consulta, null);
        while (cursor.moveToNext()) {
            datos_res += String.format("%s;", cursor.getString(0));
        }
        cursor.close();
        bd.Cerrar();
        return datos_res;
    }

    // Marks as synced the clients of a "ced;ced;" list, as Arreglo_Datos_SQLITE gives it.
    public void clientes_sincronizados(Context ctx, String cedulas) {
        bd = new bd_sqlite(ctx);
        bd.Abrir();
        // split drops the trailing empty piece, so "001;002;" updates two clients. An empty list
        // still yields one empty string, which matches a client only if its Ced is empty.
        for (String ced : cedulas.split(";")) {
            // Each cedula is bound as a parameter, not pasted into the SQL text.
            bd.db.execSQL("update clientes_tmp set Sinc='1' where Ced=?", new Object[]{ced});
        }
        bd.Cerrar();
    }

    /**
     * mkdir creates only the last folder, which works here because the external storage root
     * already exists.
     */
    public void generar_carpeta() {
        String carpeta_principal = Environment.getExternalStorageDirectory() + File.separator + "/talbefen";
        File directorio = new File(carpeta_principal);
        if(!directorio.exists()) {
            directorio.mkdir();
        }
    }

    /**
     * Writes a 140 by 200 point PDF receipt to ruta, with a 10 point left margin and no other
     * margins. The date from Fecha_Sistema is reordered from yyyy-MM-dd to dd/MM/yyyy, with the
     * time kept after it. Any failure, such as an unwritable path, ends in a toast.
     */
    public void generar_ticket(Context ctx, String cliente,String nota,String monto, String ruta, String prestamo) {
        Rectangle pageSize = new Rectangle( 140, 200);
        Document document = new Document(pageSize, 10, 0, 0, 0);

        try {
            PdfWriter.getInstance(document, new FileOutputStream(ruta));
            document.open();
            // Configuramos el titulo del documento
            document.addAuthor("Empresa Ejemplo");
            document.addCreator("Empresa Ejemplo");
            document.addSubject("Empresa Ejemplo");
            document.addCreationDate();
            document.addTitle("Codigo vaca");
            //Configuracion de la fuente
            Font font = FontFactory.getFont(FontFactory.defaultEncoding, 18, Font.BOLD);
            Font font_text = FontFactory.getFont(FontFactory.defaultEncoding, 8, Font.BOLD);

            String fecha_hora = Fecha_Sistema();
            String[] fecha_sist = fecha_hora.split(" ")[0].split("-");
            String hora = fecha_hora.split(" ")[1];
            String fecha_abono = String.format("%s/%s/%s",fecha_sist[2], fecha_sist[1], fecha_sist[0]);

            document.add(new Paragraph("    Talbefen \n", font));
            //encabezado
            document.add(new Paragraph(String.format("Abono Fecha: %s %s",fecha_abono, hora), font_text));
            document.add(new Paragraph(String.format("Valor Abono: C$ %s", monto ), font_text));
            document.add(new Paragraph(String.format("Prestamo No : %s",prestamo ), font_text));
            document.add(new Paragraph("Nombre Cliente:", font));
            document.add(new Paragraph(cliente, font_text));

            document.add(new Paragraph("    Detalle Abono \n", font));
            document.add(new Paragraph("Nota:", font_text));
            document.add(new Paragraph(nota, font_text));

            document.close();

        } catch (Exception e) {
            Toast.makeText(ctx, "Error al generar el pdf", Toast.LENGTH_SHORT).show();
        }

    }
}
