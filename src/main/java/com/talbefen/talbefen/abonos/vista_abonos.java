/*
 * Android screen that shows one client's loans, the selected loan's figures and its payment
 * history, all fetched from a server by HTTP POST through Volley. On start it reads the client
 * name and ids from the launching intent, asks for the client's loans, fills the spinner with
 * "id-type-date" entries, and loads the details of the entry the spinner reports as selected. A
 * successful details load then loads that loan's payment history. Picking another spinner entry
 * reloads details. The pay card opens a payment screen, and the date card posts a new next date,
 * deletes the local pending row and closes the screen. All requests share one queue, one progress
 * dialog and the stringRequest field, and most of them read the loan id from the spinner's
 * selected text when Volley builds their parameters.
 */
package com.talbefen.talbefen.abonos;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talbefen.talbefen.R;
import com.talbefen.talbefen.bd_sqlite;
import com.talbefen.talbefen.funciones;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class vista_abonos extends AppCompatActivity implements Spinner.OnItemSelectedListener, View.OnClickListener{
    /**
     * Filled only by consultar_datos from the first record of the loan details response, except
     * cliente, which gets the name from the intent.
     */
    TextView cliente,txt_fh_prestamo,txt_va_monto,txt_va_valor_cuota,txt_va_cuotas,txt_va_vence,txt_va_abonado,txt_va_saldo,txt_va_mora, capital,saldo_total,estado_prestamo,cuotas_atrasadas;
    Spinner prestamos;
    ProgressDialog progreso;
    RequestQueue requestQueue;
    StringRequest stringRequest;
    /**
     * Both come from intent extras; id_prestamo stays the launching loan even when the spinner
     * selection changes, and it is what saltar_fecha and eliminar_pendiente use.
     */
    String id_cliente,id_prestamo;

    /**
     * onClick tells these two cards apart by comparing view identity.
     */
    CardView abonar,salto_fh;

    ArrayList<hist_abonosVO> historial_abonos;
    ad_hist_abono adaptador_abonos;
    RecyclerView rc_historial;

    funciones fu;
    /**
     * Filled with today's date just before the date picker opens; mes keeps Calendar's zero-based
     * month.
     */
    int dia,anio,mes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_abonos);
        fu=new funciones();
        cliente=findViewById(R.id.nombre_cliente_abono);
        txt_fh_prestamo=findViewById(R.id.txt_fh_prestamo);
        txt_va_monto=findViewById(R.id.txt_va_monto);
        txt_va_valor_cuota=findViewById(R.id.txt_va_valor_cuota);
        txt_va_cuotas=findViewById(R.id.txt_va_cuotas);
        txt_va_vence=findViewById(R.id.txt_va_vence);
        txt_va_abonado=findViewById(R.id.txt_va_abonado);
        txt_va_saldo=findViewById(R.id.txt_va_saldo);
        prestamos=findViewById(R.id.ls_prestamos_abonos);
        txt_va_mora=findViewById(R.id.txt_va_mora);
        capital=findViewById(R.id.txt_ab_capital);
        saldo_total=findViewById(R.id.txt_ab_saldo_total);
        estado_prestamo=findViewById(R.id.txt_ab_estado_prestamo);
        cuotas_atrasadas=findViewById(R.id.txt_abono_cuota_atraso);
        abonar=findViewById(R.id.cardview_abonar);
        salto_fh=findViewById(R.id.saltar_fecha);

        historial_abonos=new ArrayList<>();
        adaptador_abonos=new ad_hist_abono(historial_abonos);
        rc_historial=findViewById(R.id.rc_abonos_historial);
        rc_historial.setLayoutManager(new LinearLayoutManager(this));
        requestQueue= Volley.newRequestQueue(this);
        progreso=new ProgressDialog(this);
        progreso.setTitle("Cargando");
        progreso.setMessage("Consultando informacion");
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progreso.setCancelable(false);
        prestamos.setOnItemSelectedListener(this);
        abonar.setOnClickListener(this);
        salto_fh.setOnClickListener(this);
        // Must run before prestamos_activos, because that request's parameters read id_cliente and
        // id_prestamo.
        capturar_datos();
        prestamos_activos();
    }


    /**
     * Posts the loan id taken from the spinner text and expects an object whose "Lista" array
     * holds Fecha_Abono, Monto and Nota for each payment.
     */
    private void historial_abonos(){
        String url=fu.url_servidor + "listado-abonos.php";
        progreso.show();
        stringRequest=new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    // A reply of two characters or fewer, such as "[]" or "{}", is treated as
                    // having no payments.
                    if(response.length()>2) {

                        // The list is emptied and the adapter reattached before parsing, so the
                        // previous loan's rows disappear even if parsing then fails.
                        historial_abonos.clear();
                        rc_historial.setAdapter(adaptador_abonos);

                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray json = jsonObject.getJSONArray("Lista");

                        for (int i = 0; i < json.length(); i++) {

                            JSONObject datos = json.getJSONObject(i);
                            String fecha = datos.getString("Fecha_Abono");
                            String monto = datos.getString("Monto");
                            String nota = datos.getString("Nota");

                            historial_abonos.add(new hist_abonosVO(fecha, monto, nota));

                        }
                        progreso.hide();
                        // The list is redrawn by setting the adapter again rather than by
                        // notifying it of changes.
                        rc_historial.setAdapter(adaptador_abonos);
                      } else {
                        progreso.hide();
                        Toast.makeText(vista_abonos.this, "No hay abonos registrados", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex){
                     progreso.hide();
                     Modal_Aviso("No se logro interpretar la respuesta del servidor");

                }
                // Runs after every branch, so the dialog is hidden whichever path was taken.
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.hide();
                Modal_Aviso("No se logro conectar con el servidor");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Spinner entries are "id-type-date", so element 0 is the loan id; dashes inside
                // the date only add later elements.
                String[] id_prs=prestamos.getSelectedItem().toString().split("-");

                Map<String,String> parametros=new HashMap<String, String>();
                parametros.put("id_prest",id_prs[0]);
                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lista_abonos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reload fetches the loan list again, which in turn reloads details and history.
        if (id == R.id.abn_recargar) {
            prestamos_activos();
        }else if(id == R.id.back_lb){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Requires the launching intent to carry extras with the keys "cliente", "id_cliente" and
     * "prestamo".
     */
    private void capturar_datos(){
        Bundle recepcion = getIntent().getExtras();
        cliente.setText(recepcion.getString("cliente"));
        id_cliente=recepcion.getString("id_cliente");
        id_prestamo=recepcion.getString("prestamo");
    }

    /**
     * Returns the shown dialog so a caller can attach a dismiss listener, as saltar_fecha does.
     */
    private AlertDialog  Modal_Aviso(String texto){
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setTitle("Aviso!");
        dialogo.setMessage(texto);
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
               dialogInterface.dismiss();
            }
        });
        return dialogo.show();
    }

    /**
     * Posts the given loan id under the key "cliente" together with today's date from
     * fu.Fecha_Sistema, then reads only the first record of the "Res" array.
     */
    private void consultar_datos(final String prestamo){
        String url=fu.url_servidor+ "dato_prestamo_cliente.php";
        progreso.show();
        stringRequest=new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length()>2){
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray datos_prestamo=obj.getJSONArray("Res");
                        JSONObject datos=datos_prestamo.getJSONObject(0);
                        String mora=datos.getString("Moras");
                        // The server can send the text "null" for late fees; replacing it with "0"
                        // keeps the float sums below from throwing.
                        if ("null".equals(mora)){
                            mora="0";
                        }

                        // Balance is Total minus Abonado as floats, so Total 1200 and Abonado 450
                        // give "750.0".
                        String saldo= String.valueOf(Float.valueOf(datos.getString("Total"))-Float.valueOf(datos.getString("Abonado")));

                        txt_fh_prestamo.setText(datos.getString("Fh_Creado"));
                        txt_va_monto.setText(datos.getString("Total"));
                        txt_va_valor_cuota.setText(datos.getString("Valor_Cuota"));
                        txt_va_cuotas.setText(datos.getString("No_Cuotas"));
                        txt_va_vence.setText(datos.getString("Fecha_Fin"));
                        txt_va_abonado.setText(datos.getString("Abonado"));
                        txt_va_saldo.setText(saldo);
                        txt_va_mora.setText(mora);
                        capital.setText(datos.getString("Monto"));
                        // Total owed adds the late fee to the balance: 750.0 plus mora 30 shows
                        // "780.0".
                        saldo_total.setText(String.valueOf(Float.valueOf(saldo)+Float.valueOf(mora)));
                        estado_prestamo.setText(datos.getString("Estado_Prestamo"));
                        cuotas_atrasadas.setText(datos.getString("Cuotas_Atrasadas"));

                        // Only the exact state text "Atrazado" turns the client name red.
                        if (datos.getString("Estado_Prestamo").equals("Atrazado")){
                            cliente.setTextColor(Color.RED);
                        }
                        progreso.hide();
                        // History is requested only after the details were parsed and shown.
                        historial_abonos();

                    }catch (Exception e){
                        progreso.hide();
                        Modal_Aviso("No se logro cargar la informacion");
                    }

                }else {
                    progreso.hide();
                    Modal_Aviso("No hay datos de prestamo");

                }
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.hide();
                Modal_Aviso("No se logro conectar con el servidor, pero puede abonar y posponer las fecha de abono");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                String[] id_prs=prestamos.getSelectedItem().toString().split("-");

                Map<String,String> parametros=new HashMap<String, String>();
                // The key is "cliente" but the value is the loan id passed in.
                parametros.put("cliente",prestamo);
                parametros.put("fh",fu.Fecha_Sistema());
                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the client and loan ids from the intent; the reply's "Lista" array gives Id, Tipo and
     * Fh_Creado for each loan.
     */
    private void prestamos_activos(){
        String url=fu.url_servidor+ "prestamos_cliente.php";
        progreso.show();
        stringRequest=new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length()>2){
                    try {

                        ArrayList<String> dato_combo=new ArrayList<>();

                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray json = jsonObject.getJSONArray("Lista");

                        for (int i = 0; i < json.length(); i++) {

                            JSONObject datos = json.getJSONObject(i);
                            String id_prest = datos.getString("Id");
                            String tipo_pres = datos.getString("Tipo");
                            String fh=datos.getString("Fh_Creado");

                            // This "id-type-date" layout is what every later split on "-" relies
                            // on to find the id at index 0.
                            dato_combo.add(String.format("%s-%s-%s",id_prest,tipo_pres,fh));
                        }

                        fu.Llenar_Spinner(vista_abonos.this,dato_combo,prestamos);
                        progreso.hide();

                        // Details are loaded for whichever entry the spinner reports as selected
                        // right after filling.
                        String[] id_prs=prestamos.getSelectedItem().toString().split("-");
                        consultar_datos(id_prs[0]);


                    }catch (Exception e){
                        progreso.hide();
                        Modal_Aviso("No se logro crear la vista");
                    }

                }else {
                    // An empty reply only hides the dialog; the spinner keeps its previous
                    // contents.
                    progreso.hide();
                  }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progreso.hide();
                Modal_Aviso("No se logro conectar con el servidor, pero puede abonar y posponer las fecha de abono");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parametros=new HashMap<String, String>();
                parametros.put("cliente",id_cliente);
                parametros.put("prestamo",id_prestamo);

                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Returns the Id of the first row in the local us_login table, or "" when there is no row or
     * the read fails.
     */
    private  String id_us(){
        try{
        bd_sqlite bd=new bd_sqlite(vista_abonos.this);
        String dato="";
        bd.Abrir();
        Cursor c=bd.db.rawQuery("select Id from us_login",null);
            // Only the first row is read; any further rows are ignored.
            if (c.moveToNext()){
                dato=c.getString(0);
            }
            c.close();
            bd.Cerrar();
        return dato;
        }catch (Exception e){
            // Volley builds the parameters on its own thread, so the toast is shown on the main one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(vista_abonos.this, "Error al recuperar el id del usuario" , Toast.LENGTH_SHORT).show();
                }
            });
            return "";
        }
    }

    /**
     * Removes the local pendientes row whose id equals id_prestamo from the intent, not the
     * spinner selection.
     */
    private void eliminar_pendiente(){
        try{
            bd_sqlite bd=new bd_sqlite(vista_abonos.this);
            bd.Abrir();
            bd.db.execSQL("delete from pendientes where id=?",new Object[]{id_prestamo});
            bd.Cerrar();
        }catch (Exception e){
            // This runs from a Volley response listener, which Volley delivers on the main thread,
            // so the toast can be shown directly.
            Toast.makeText(this, "Error al eliminar el pendiente" , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the intent's loan id, the chosen date and the local user id. Unlike the other
     * requests, it shows no progress dialog.
     */
    private void saltar_fecha(final String fecha_sig){
        String url=fu.url_servidor + "siguiente_fecha.php";
        stringRequest=new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length()>2){
                   try{
                       JSONObject obj = new JSONObject(response);
                       JSONArray datos_fecha=obj.getJSONArray("Res");
                       JSONObject datos=datos_fecha.getJSONObject(0);

                       // Only a Resultado of exactly "Ok" is acted on; any other value or a reply
                       // of two characters or fewer leaves the screen silently unchanged.
                       if(datos.getString("Resultado").equals("Ok")){
                           // The screen closes once the notice is dismissed.
                           Modal_Aviso("Cambio de fecha realizado").setOnDismissListener(new DialogInterface.OnDismissListener() {
                               @Override
                               public void onDismiss(DialogInterface dialogInterface) {
                                   finish();
                               }
                           });
                           // The pending row is deleted as soon as the notice appears, before the
                           // user dismisses it and the screen closes.
                           eliminar_pendiente();
                       }
                   } catch (Exception ex){
                       Modal_Aviso("No se logro pasar a la fecha estipulado");
                   }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Modal_Aviso("No se logro conectar con el servidor, intente mas luego");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parametros=new HashMap<String, String>();
                parametros.put("id_prest",id_prestamo);
                parametros.put("fh",fecha_sig);
                // The user id is read from the local database when Volley builds the request, not
                // when saltar_fecha is called.
                parametros.put("us",id_us());
                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }



    /**
     * Clears the shown history and reloads details, then history, for the loan id at the front of
     * the chosen entry.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String[] id_pres=adapterView.getItemAtPosition(i).toString().split("-");
        historial_abonos.clear();
        rc_historial.setAdapter(adaptador_abonos);
        consultar_datos(id_pres[0]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {

        // Opens the payment screen with the selected entry's loan id and the client name currently
        // shown.
        if(view==abonar){
            String[] id_pres=prestamos.getSelectedItem().toString().split("-");

            Intent abonar=new Intent(this,abonar_prestamo.class);
            abonar.putExtra("id_prestamo",id_pres[0]);
            abonar.putExtra("cliente",cliente.getText().toString());
            startActivity(abonar);
        } else if (view==salto_fh){
            // The picker opens preset to today.
            Calendar calendario = Calendar.getInstance();
            dia = calendario.get(Calendar.DAY_OF_MONTH);
            mes = calendario.get(Calendar.MONTH);
            anio = calendario.get(Calendar.YEAR);
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months are zero-based, hence month+1, and nothing is zero-padded,
                    // so March 5 becomes "year-3-5".
                    String fecha = String.format("%s-%s-%s",year,month+1, dayOfMonth);
                    saltar_fecha(fecha);
                }
            }, anio, mes, dia).show();
        }
    }
}
