/*
 * Records a payment (abono) against a loan. The loan id and the client come from the launching
 * Intent, and the user types an amount, a note and a next-visit date, which the save menu item
 * posts to the server. When the server answers Ok with a new abono id, the activity queues a
 * second request for ticket data, stores the abono in the local SQLite table and removes the
 * loan's pending entry. When the ticket data arrives, it draws the ticket as a small PDF and opens
 * it in a viewer. The guardado flag, the shared progress dialog and the single request queue tie
 * these steps together.
 */
package com.talbefen.talbefen.abonos;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.talbefen.talbefen.MainActivity;
import com.talbefen.talbefen.R;
import com.talbefen.talbefen.bd_sqlite;
import com.talbefen.talbefen.funciones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class abonar_prestamo extends AppCompatActivity implements View.OnClickListener {

    /**
     * monto and nota are read as raw text, both for the server parameters and for the local
     * insert, so whatever the user typed is sent as is.
     */
    TextInputEditText monto, nota;
    EditText visita;
    /**
     * Button that opens the date picker; onClick compares the clicked view against this field by
     * reference.
     */
    Button fh_visita;
    // variable para la fecha seleccionada
    int dia, mes, anio;
    //
    String id_prestamo="", cliente="";

    //textview
    TextView txt_prestamo;

    // dialogo de espera
    ProgressDialog progressDialog;

    /**
     * A single Volley queue is created in onCreate and reused by both the save request and the
     * ticket request.
     */
    RequestQueue requestQueue;
    // objeto para llenar la informacion de las peticiones json
    StringRequest stringRequest;

    /**
     * Set to true only after the server answers Ok. From then on the save menu item shows a notice
     * instead of sending again, and nothing resets it while this activity lives.
     */
    Boolean guardado=false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.abonar_prestamo);
        monto = findViewById(R.id.edt_abono_monto);
        nota = findViewById(R.id.edt_abono_nota);
        visita = findViewById(R.id.edt_abono_visita);
        fh_visita = findViewById(R.id.btn_visita_abono);


        // label del id prestamo
        txt_prestamo = findViewById(R.id.txt_id_prestamo);
        // inicializar el dialogo
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Cargando...");
        progressDialog.setMessage("Consultando informacion al servidor");
        // The dialog is not cancelable, so the user cannot dismiss it; every request path calls
        // hide() on success, on error and on parse failure.
        progressDialog.setCancelable(false);


        // instanciar la variable para consultar usando webService
        requestQueue = Volley.newRequestQueue(this);


        // listener
        fh_visita.setOnClickListener(this);


        // capturar los datos y mostrarlos en el label
        Capturar_Datos();
    }



    /**
     * Reads the loan id and client passed by the caller, which the server request, the local
     * insert and the pending-row delete all need later. If the activity is started without extras,
     * getExtras returns null and this throws during onCreate.
     */
    private void Capturar_Datos()
    {
        Bundle datos = this.getIntent().getExtras();
        id_prestamo= datos.getString("id_prestamo");

        // mostrar dato
        txt_prestamo.setText("Prestamo No:"+ id_prestamo);

        // capturar el cliente
        cliente = datos.getString("cliente");
    }

    //menu guardar y cancelar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_abonar_prestamo, menu);
        return true;
    }

    // eventos del menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.cancelar_abono:
                // Cancel starts MainActivity anew and finishes this screen, discarding any typed
                // data.
                Intent home = new Intent(this, MainActivity.class);
                startActivity(home);
                finish();
                break;
            case  R.id.guardar_abono:
                // Prevents sending the same abono a second time after a successful save.
                if (!guardado)
                {
                    enviar_nube();
                }
                else
                {
                    Modal_Aviso("Ya se encuentra guardado");
                }

                break;
        }
        // Falls through to the superclass after handling, so the return value comes from
        // AppCompatActivity rather than a fixed true.
        return super.onOptionsItemSelected(item);
    }

    // boton de retroceso
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // seleccionar la fecha en el calendario

    private void seleccionar_fecha(EditText fecha)
    {
        // The picker opens on today's date; dia, mes and anio hold only these starting values,
        // never the date the user picks.
        final Calendar calendario = Calendar.getInstance();
        dia = calendario.get(Calendar.DAY_OF_MONTH);
        mes = calendario.get(Calendar.MONTH);
        anio = calendario.get(Calendar.YEAR);

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence month+1. No zero padding is added, so
                // the fifth day of zero-based month 2 is written as year-3-5.
                fecha.setText(String.format("%s-%s-%s", year, month+1, dayOfMonth));
            }
        }, anio, mes, dia).show();

    }



    // cuadro de dialogo
    private void Modal_Aviso(String texto)
    {
        // definir el popup
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        // definir las caracteristicas del popup
        dialogo.setTitle("Aviso!");
        // agregar texto al popup
        dialogo.setMessage(texto);
        // agregar un boton de aceptar
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // cerrar el dialogo
                dialog.dismiss();
            }
        });
        // mostrar el modal a mostrar
        dialogo.show();
    }





    // guardar el abono
    private void guardar_abono(String id_abono)
    {
        // Runs only after the server has accepted the abono. Any exception from the database layer
        // is caught and reported with a generic notice, and eliminar_pendiente is then skipped.
        try{
            funciones fu = new funciones();

            // guardar el abono (los valores se pasan como parametros de la consulta)
            String consulta = "insert into abonos values( ?, ?, ?, ?, ?, ?, ?, ?)";
            bd_sqlite bd = new bd_sqlite(this);
            bd.Abrir();
            // Values are positional: the server's abono id, today's system date, amount,
            // note, the constant "1", visit date, loan id and client. A change to the
            // abonos column layout requires changing this array. After the insert,
            // eliminar_pendiente clears the loan's pending row.
            bd.db.execSQL(consulta, new Object[]{id_abono, fu.Fecha_Sistema(), monto.getText().toString(), nota.getText().toString(), "1", visita.getText().toString(), id_prestamo, cliente});
            bd.Cerrar();

            // determinar si el abono fue pendiente y eliminarlo
            eliminar_pendiente();
            Toast.makeText(this, "Abono guardado", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            Modal_Aviso("No se logro guardar los datos");
        }

    }









// consulta para recuperar los datos de interes para generar el ticket
private  void consultar_dato_impresion(String abono, String fh)
{
    funciones fu = new funciones();
    // Ticket data comes from impresion.php on the same server base. The request is only queued
    // here; its response is handled later on the main thread, after the caller has finished its
    // own callback.
    String url = fu.url_servidor+"impresion.php";

    // Reuses the dialog shown by enviar_nube with a new message. enviar_nube calls hide() right
    // after this method returns, so the dialog can close before the ticket response arrives.
    progressDialog.setMessage("Generando ticket");

    // mostrar el contenedor
    progressDialog.show();

    stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Bodies of two characters or fewer, such as an empty JSON array, count as no data:
            // the dialog is hidden and neither a ticket nor a message appears.
            if (response.length()>2)
            {
                // Any failure inside ends in the single catch below with one notice. That includes
                // a missing JSON key, an absent talbefen folder on external storage
                // (FileOutputStream throws) or no app able to view PDFs.
                File ticket = new File(Environment.getExternalStorageDirectory() + File.separator + "/talbefen/" + abono + ".pdf");
                FileOutputStream salida = null;
                try {
                    // convertir el response en un json
                    JSONObject jsonObject = new JSONObject(response);
                    // tomar la referencia de la liste principal
                    JSONArray json = jsonObject.getJSONArray("Lista");
                    // crear el ticket

                    // tamaño del PDF (ancho, alto), margenes (izquierda, derecha, arriba, abajo)
                    Rectangle pageSize = new Rectangle(140, 330);

                    // crear el documento PDF
                    Document document = new Document(pageSize, 10, 0, 0, 0);

                    // crear instancia, ruta donde sera guardado el ticket
                    salida = new FileOutputStream(ticket);
                    PdfWriter writer = PdfWriter.getInstance(document, salida);

                    // abrir el documento
                    document.open();

                    //metadatos que contienen información acerca del documento
                    document.addAuthor("Talbefen");
                    document.addCreator("Talbefen");
                    document.addSubject("Talbefen");
                    document.addCreationDate();
                    document.addTitle("Talbefen Abono");

                    // crear el titulo
                    Font font = FontFactory.getFont(FontFactory.defaultEncoding, 20f, Font.BOLD);
                    // The page is 140 by 330 points with only a 10-point left margin. Content
                    // follows this order: title, branch line, one line per Campo/Valor pair,
                    // signature line and user name. Text that overflows continues on a new page of
                    // the same size.
                    Paragraph titulo = new Paragraph("Talbefen", font);
                    titulo.setAlignment(Element.ALIGN_CENTER);
                    document.add(titulo);


                    // agregar la sucursal
                    Font font_text = FontFactory.getFont(FontFactory.defaultEncoding, 8f, Font.NORMAL);
                    Paragraph sucursal = new Paragraph("Sucursal Chinandega", font_text);
                    sucursal.setAlignment(Element.ALIGN_CENTER);
                    document.add(sucursal);

                    // agregar datos generales al ticket
                    for (int i=0; i<json.length(); i++)
                    {
                        // recuperar la informacion
                        JSONObject datos = json.getJSONObject(i);
                        // recuperar cada variable
                        String campo = datos.getString("Campo");
                        // Every item of Lista must carry both Campo and Valor; getString throws if
                        // either is missing, and the whole ticket is then abandoned.
                        String valor = datos.getString("Valor");

                        // agregar datos al ticket
                        Paragraph texto = new Paragraph(String.format("%s %s", campo, valor), font_text);
                        document.add(texto);
                    }

                    // agregar espacios para la firma
                    Paragraph firma = new Paragraph("_________", font);
                    // The signature line uses the 20-point bold title font, so it stands out from
                    // the 8-point body text.
                    firma.setAlignment(Element.ALIGN_CENTER);
                    document.add(firma);

                    // agregar el nombre del usuario
                    Paragraph nombre_usuario = new Paragraph(nombre_us(), font_text);
                    // The name comes from the first row of us_login and is empty when that table
                    // has no rows.
                    nombre_usuario.setAlignment(Element.ALIGN_CENTER);
                    document.add(nombre_usuario);

                    Paragraph vacio = new Paragraph("", font_text);
                    document.add(vacio);

                    // cerrar el documento
                    document.close();

                    // cerrar dialogo
                    progressDialog.hide();

                    // abrir el ticket en un visor de PDF
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "/talbefen/" + abono + ".pdf");

                    // The path is rebuilt exactly as it was written above; the two must match or
                    // the viewer is handed a file that does not exist.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String app="com.talbefen.talbefen.fileprovider";
                    // getUriForFile throws unless this authority matches a declared FileProvider
                    // whose shared paths include the file; that failure also lands in the catch.
                    Uri uri = FileProvider.getUriForFile(visita.getContext(), app, file);
                    intent.setDataAndType(uri, "application/pdf");
                    // Grants the viewer read access to the content URI; NO_HISTORY keeps the
                    // viewer out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);

                } catch (Exception ex) {
                    // A ticket left half written would be reopened as is by the reprint.
                    try {
                        if (salida != null) salida.close();
                    } catch (IOException error_cierre) {
                    }
                    ticket.delete();
                    // quitar dialago
                    progressDialog.hide();

                    Modal_Aviso("No se logro generar el ticket");
                }
            }
            else
            {
                // cerrar el dialogo de cargando
                progressDialog.hide();
            }
        }

    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.hide();

            // Network or HTTP failures only report the error; the abono is already saved on the
            // server and locally by then.
            Modal_Aviso("No se logro consultar la informacion del abono para generar el documento de impresion");
        }
    })
    {
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // crear la variable que retornara los parametros con sus respectivos valores
            Map<String, String> parametros = new HashMap<String, String>();

            // capture data and pass to the variable
            parametros.put("prest", id_prestamo);
            // Only the loan id (as prest) and the server-assigned abono id are sent.
            parametros.put("abono", abono);


            // mandar los valores
            return parametros;
        }
    };

    // Adding the request to the queue starts it; the shared stringRequest field now points at this
    // request instead of the save request.
    requestQueue.add(stringRequest);
}





//recuperar id del usuario
    private String id_us()
    {
        // Returns the Id column of the first us_login row. It returns an empty string when
        // the table is empty or the query fails, and a toast reports the failure. The result is
        // the us parameter of the save request.
        String resultado="";
        try{
            // instancia de la clase para consultar en sqlite
            bd_sqlite bd = new bd_sqlite(this);

            // abrir la bd
            bd.Abrir();

            // consulta
            String consulta ="select Id from us_login";

            //ejecutar cursor
            Cursor c=bd.db.rawQuery(consulta, null);

            // recuperar el dato
            if (c.moveToNext())
            {
                resultado=c.getString(0);
            }

            // cerrar la base de datos
            c.close();
            bd.Cerrar();

        }
        catch (Exception ex)
        {
            // Volley builds the parameters on its own thread, so the toast is shown on the main one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(abonar_prestamo.this, "Error al recuperar el id del usuario", Toast.LENGTH_SHORT).show();
                }
            });
        }


        // retornar los datos
        return resultado;
    }


//recuperar nombre del usuario
    private String nombre_us()
    {
        // Works like id_us but reads Nombre; the result is printed under the signature line on the
        // ticket.
        String resultado="";
        try{
            // instancia de la clase para consultar en sqlite
            bd_sqlite bd = new bd_sqlite(this);

            // abrir la bd
            bd.Abrir();

            // consulta
            String consulta ="select Nombre from us_login";

            //ejecutar cursor
            Cursor c=bd.db.rawQuery(consulta, null);

            // recuperar el dato
            if (c.moveToNext())
            {
                resultado=c.getString(0);
            }

            // cerrar la base de datos
            c.close();
            bd.Cerrar();

        }
        catch (Exception ex)
        {
            Toast.makeText(this, "Error al recuperar el id del usuario", Toast.LENGTH_SHORT).show();
        }


        // retornar los datos
        return resultado;
    }










// guardar la informacion del abono en el servidor
    private void enviar_nube()
    {
        // validar el monto y la visita antes de enviar nada
        if (monto.getText().toString().equals("") || monto.getText().toString().equals("0"))
        {
            Modal_Aviso("Ingrese la cantidad a abonar");
            return;
        }
        if (visita.getText().toString().equals(""))
        {
            Modal_Aviso("Ingrese la fecha de visita");
            return;
        }

        // variable para las funciones generales
        funciones fu = new funciones();

        // direccion del webservice
        String url = fu.url_servidor+"agregar-editar-abono.php";

        // mostrar el contenedor
        progressDialog.show();


        // funcionalidad para enviar y recibir datos al servidor atraves de webservices
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            // Expects a body shaped like {"Res":[{"Resultado":...,"Id_Abono":...}]} and reads only
            // the first element of Res.
            @Override
            public void onResponse(String response)
            {
                // establecer comuniacion con el servidor
                if (response.length()> 2)
                {
                    try {
                        // convertir el response en un json
                        JSONObject jsonObject = new JSONObject(response);
                        // tomar la referencia de la liste principal
                        JSONArray json = jsonObject.getJSONArray("Res");
                        // crear una variable objeto para llenar la informacion de cada objeto json
                        JSONObject datos = json.getJSONObject(0);
                        // crear las variables con el valor que se requiere
                        String respuesta = datos.getString("Resultado");
                        // A Resultado other than Ok only hides the dialog, with no message, and
                        // leaves guardado false so the user can try again.
                        String id_Abono = datos.getString("Id_Abono");

                        // determinar si todo salio bien para guardar el abono enm el celular
                        if (respuesta.equals("Ok"))
                        {
                            // On Ok the steps run in this order: mark saved, look up a local date
                            // for the id, queue the ticket request, then insert the abono locally.
                            // The lookup runs before guardar_abono inserts the row, so it finds a
                            // date only if a row with that id is already stored; otherwise fh_ab
                            // stays empty.
                            guardado=true;
                            Toast.makeText(abonar_prestamo.this, "Dato guardado en el servidor", Toast.LENGTH_SHORT).show();

                            // consultar en la bd para la fecha del abono
                            String consulta_fh = "select Fecha from abonos where Abono=?";
                            bd_sqlite bd_fh = new bd_sqlite(abonar_prestamo.this);
                            bd_fh.Abrir();
                            Cursor cursor_fh_ab=bd_fh.db.rawQuery(consulta_fh, new String[]{id_Abono});
                            String fh_ab="";
                            if (cursor_fh_ab.moveToNext())
                            {
                                fh_ab = cursor_fh_ab.getString(0);
                            }
                            cursor_fh_ab.close();
                            bd_fh.Cerrar();

                            //imprimir ticket
                            consultar_dato_impresion(id_Abono, fh_ab);

                            //guardar informacion en sqlite
                            guardar_abono(id_Abono);

                            // cerrar el dialogo de cargango
                            progressDialog.hide();
                        }
                        else
                        {
                            // cerrar el dialogo de cargando
                            progressDialog.hide();
                        }



                    }
                    catch (Exception ex) {
                        // Parse failures end here, including a missing Res key or an empty Res
                        // array. guardado stays false, so saving can be retried.
                        progressDialog.hide();
                        Toast.makeText(abonar_prestamo.this, "No se logro guardar la informacion en la nube", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // cerrar el dialogo de cargando
                    progressDialog.hide();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // guardado stays false on a network failure, so the same menu item can send again.
                progressDialog.hide();
                Toast.makeText(abonar_prestamo.this, "No se logro enviar la informacion al servidor", Toast.LENGTH_SHORT).show();
            }
        })
        {
            // Volley calls this when it builds the request body, so id_us() and the field texts
            // are read at send time, not when the request is created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // crear la variable que retornara los parametros con sus respectivos valores
                Map<String, String> parametros = new HashMap<String, String>();

                // capture data and pass to the variable
                parametros.put("prestamo", id_prestamo);
                parametros.put("us", id_us());
                // fh is the device's current system date as formatted by funciones, the same
                // source guardar_abono stores locally.
                parametros.put("fh", fu.Fecha_Sistema());
                parametros.put("monto", monto.getText().toString());
                parametros.put("nota", nota.getText().toString());
                // fh_sig is the visit date in the picker's unpadded year-month-day form, or
                // whatever was typed into the field.
                parametros.put("fh_sig", visita.getText().toString());


                // mandar los valores
                return parametros;
            }
        };


        // No request is sent until this line adds it to the queue; the response listeners above
        // run later on the main thread.
        requestQueue.add(stringRequest);

    }









// eliminar el abono pendientes
    private void eliminar_pendiente()
    {
        // Matches pendientes by the loan id, not the abono id, so every pending entry recorded for
        // this loan is removed.
        String consulta = "delete from pendientes where id=?";
        bd_sqlite bd = new bd_sqlite(this);
        bd.Abrir();
        bd.db.execSQL(consulta, new Object[]{id_prestamo});
        bd.Cerrar();
    }




    @Override
    public void onClick(View v)
    {
        // Only the visit-date button is wired to this listener, so other views reaching it are
        // ignored.
        if (v == fh_visita)
        {
            seleccionar_fecha(visita);
        }
    }

}
