/*
 * Collects a new loan for one client and shows its interest, profit and total as the amount,
 * instalment count and instalment value are typed. It stores the loan in the local SQLite table
 * prestamos and then sends it to the server. Both spinners are filled from the local tables
 * fr_pago and tp_prestamo, and their selected text is mapped back to an Id by a LIKE lookup when
 * saving. Pressing save runs a fixed chain: field checks, a local insert with Sync=0, a POST of
 * every client still marked Sinc=0, and only after that reply a POST of the loan. An Ok reply to
 * the loan rewrites the local row with the server Id and Sync=1 and closes the activity.
 */
package com.talbefen.talbefen.nuevo_prestamos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.talbefen.talbefen.R;
import com.talbefen.talbefen.bd_sqlite;
import com.talbefen.talbefen.funciones;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class prestamos extends Fragment implements  AdapterView.OnItemSelectedListener, View.OnClickListener, TextWatcher{

    View vista;
    Spinner tp_prestamos, fr_pago;
    /**
     * The three inputs that drive Calcular_interes and, for plazo, the end date; the fragment
     * listens to all three as their TextWatcher.
     */
    TextInputEditText monto, plazo, cuota, edt_nota_prestamo;
    funciones fu;
    StringRequest stringRequest;
    RequestQueue requestQueue;// Declaramos un tipo de variable llamado request queue que nosa permitira ejecutar solicitudes
    Button guardar_prestamo, fh_sig, fh_fin,cancelar;
    String url_servidor;
    private String codigo_cliente;
    private String nombre_cliente;
    /**
     * cod_cliente holds the prefix "Codigo Cliente:" plus the id, and saving reads the id back by
     * stripping that prefix. interes, utilidad_prest and total_prest only display computed values,
     * but interes is also the source of the rate that is stored and sent.
     */
    TextView cod_cliente,  interes, utilidad_prest, total_prest;
    EditText edt_fh_sig, edt_fh_fin,edt_nota;
    EditText nombre;
    ProgressDialog progressDialog;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;

    public prestamos() {
        // Required empty public constructor
    }

    /**
     * Wraps the two strings in the arguments bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static prestamos newInstance(String param1, String param2) {
        prestamos fragment = new prestamos();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client name and id come from the keys "cliente" and "id_cliente"; without them both
        // stay null and onCreateView leaves the client fields as the layout has them.
        if (getArguments() != null) {
            nombre_cliente = getArguments().getString("cliente");
            codigo_cliente = getArguments().getString("id_cliente");
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // vista must be assigned first, since every helper below takes its Context from it.
        vista = inflater.inflate(R.layout.fragment_prestamos_nuevo, container, false);

        // The field calendario is what calcular_fh_fin moves forward, so it must exist before any
        // date can be picked.
        calendario = Calendar.getInstance();

        tp_prestamos = vista.findViewById(R.id.sp_tp_prestamo);// tipos de prestamos
        fr_pago = vista.findViewById(R.id.sp_fr_pago);// frecuencia de pago
        nombre = vista.findViewById(R.id.edt_nombre);
        cod_cliente = vista.findViewById(R.id.txt_cod_cliente);// id de cliente
        monto = vista.findViewById(R.id.edt_monto);// monto a prestar
        plazo = vista.findViewById(R.id.edt_plazo);// cantidad de cuotas
        cuota = vista.findViewById(R.id.edt_valor_cuota);// valor de las cuotas
        interes = vista.findViewById(R.id.txt_interes);
        utilidad_prest = vista.findViewById(R.id.txt_utilidad);
        total_prest = vista.findViewById(R.id.txt_total);
        edt_fh_sig = vista.findViewById(R.id.edtx_fh_visita);
        edt_fh_fin = vista.findViewById(R.id.edt_fh_fin);
        edt_nota = vista.findViewById(R.id.edt_nota_prestamo);
        guardar_prestamo = vista.findViewById(R.id.btn_guardar_prestamo);// boton para guardar el prestamo
        fh_sig = vista.findViewById(R.id.btn_fh_visita);
        fh_fin = vista.findViewById(R.id.btn_fh_fin);
        fu = new funciones();
        requestQueue = Volley.newRequestQueue(this.vista.getContext());
        /* url del servidor */
        url_servidor = fu.url_servidor;

        progressDialog = new ProgressDialog(vista.getContext());
        progressDialog.setTitle("Cargando");
        progressDialog.setMessage("Esperando respuesta del servidor");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        fr_pago.setOnItemSelectedListener(this);

        monto.addTextChangedListener(this);
        plazo.addTextChangedListener(this);
        cuota.addTextChangedListener(this);
        guardar_prestamo.setOnClickListener(this);
        fh_sig.setOnClickListener(this);
        fh_fin.setOnClickListener(this);


        // The spinners are filled after the listeners are set, reading the local tables
        // synchronously on this thread.
        tipo_prestamos();
        fr_pago();
        // The rate and profit are hidden yet still recomputed on each keystroke, because the save
        // path reads the rate from interes's text.
        interes.setVisibility(View.GONE);
        utilidad_prest.setVisibility(View.GONE);

        // With no client id, cod_cliente keeps its layout text and the first save check stops the
        // save.
        if(codigo_cliente != null){
            cod_cliente.setText("Codigo Cliente:"+codigo_cliente);
            nombre.setText(nombre_cliente);
        }


        return vista;
    }

    /*El metodo modal aviso es para mostrar informacion que es relevante para el usuario*/
    private void Modal_Aviso(String texto){
        final AlertDialog.Builder dialogo  = new AlertDialog.Builder(vista.getContext());//declaramos el dialogo
        //dar el titulo de la ventana
        dialogo.setTitle("Aviso!");
        //dar el mensaje dentro de la ventana
        dialogo.setMessage(texto);
        //Dar accion para el boton aceptar
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
            }
        });

        dialogo.show();
    }


    /*Los metodos tipo prestamos y fr_pago, se encargan de cargar todos los tipos de prestamos
    para poder ser seleccionados cuando se va a llenar un prestamo a algun cliente*/

    private void fr_pago(){
        String consulta = "select * from fr_pago";

        List<String> datos = new ArrayList<>();
        Cursor c = fu.Cursor_sqlite(vista.getContext(), consulta);
        while(c.moveToNext()){
            datos.add(c.getString(1));
        }
        c.close();

        fu.Llenar_Spinner(vista.getContext(), datos, fr_pago);
    }

    /**
     * Same as fr_pago but for tp_prestamo; the texts shown are later matched back to Ids by
     * buscar_id_tp_prestamo.
     */
    private void tipo_prestamos(){
        String consulta = "select * from tp_prestamo";

        List<String> datos = new ArrayList<>();
        Cursor c = fu.Cursor_sqlite(vista.getContext(), consulta);
        while(c.moveToNext()){
            datos.add(c.getString(1));
        }
        c.close();

        fu.Llenar_Spinner(vista.getContext(), datos,tp_prestamos);

    }

    /**
     * Empty fields count as 0. Text that is not a number makes valueOf throw
     * NumberFormatException, which onTextChanged absorbs.
     */
    private void  Calcular_interes(){

        float var_cuota , var_monto, utilidad, porcentaje;
        int var_plazo;
        var_cuota = 0;
        var_monto = 0;
        var_plazo = 0;

        if(!cuota.getText().toString().equals("")){
            var_cuota = Float.valueOf(cuota.getText().toString());
        }

        if(!monto.getText().toString().equals("")){
            var_monto = Float.valueOf(monto.getText().toString());
        }

        if(!plazo.getText().toString().equals("")){
            var_plazo = Integer.valueOf(plazo.getText().toString());
        }

        // Worked example: monto 1000, plazo 10, cuota 120 gives a total of 1200 and a profit of
        // 200. The rate below is then 200/1000*100 = 20.0, shown as "Interes: 20.0%".
        utilidad = (var_plazo * var_cuota) - var_monto;


        // With monto 0 this float division does not throw: it yields Infinity, or NaN when the
        // profit is also 0, and that text is displayed.
        porcentaje = (utilidad/var_monto) * 100;// para calcular el porcentaje de interes del prestamo

        try {
            interes.setText("Interes: "+ porcentaje + "%");
            utilidad_prest.setText("Utilidad: "+String.valueOf(utilidad));
            total_prest.setText("Total: "+var_plazo * var_cuota);
        }catch (Exception e){
            Modal_Aviso("Error al procesar los datos de calculo");
        }



    }
    /*Las variables  dia ,  mes , anio , calendario, son para saber la fecha actual
    * del dispositivo movil*/
    int dia, mes, anio;
    Calendar calendario;

    /**
     * Opens a date picker preset to today and writes the chosen date into the given field. Only
     * the visit-date field triggers calcular_fh_fin.
     */
    private void seleccionar_fecha(final EditText fecha){
        Calendar calendario = Calendar.getInstance();// permite saber la zona horaria del dispositivo movil
        dia = calendario.get(Calendar.DAY_OF_MONTH);//Dice el dia actual en que estamos
        mes = calendario.get(Calendar.MONTH);//Mes actual
        anio = calendario.get(Calendar.YEAR);//ano actual

        DatePickerDialog datePickerDialog = new DatePickerDialog(vista.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based, so January (index 0) is written as 1. Month
                // and day are not zero-padded, unlike the yyyy-MM-dd text written by
                // calcular_fh_fin.
                fecha.setText(String.format("%s-%s-%s", year, (month+1), dayOfMonth));
                // the end date is computed when the visit date is picked; one picked by hand stays
                if(fecha != edt_fh_fin){
                    calcular_fh_fin();
                }
            }
        }, anio, mes, dia);

        datePickerDialog.show();
    }

    /**
     * Maps a displayed loan type back to its Id by substring match. When several rows match, the
     * first row returned wins, and "" is returned when none match.
     */
    private String buscar_id_tp_prestamo(String tipo){
        funciones fu = new funciones();
        String consulta = "select Id from tp_prestamo where Tipo like '%"+tipo+"%'";
        String dato = "";
        Cursor cursor = fu.Cursor_sqlite(vista.getContext(), consulta);
        if(cursor.moveToNext()){
            dato = cursor.getString(0);
        }
        cursor.close();
        return dato;
    }

    /**
     * Same lookup for the payment frequency, with the same first-match rule and "" when nothing
     * matches.
     */
    private String buscar_id_frec_pago(String tipo){
        funciones fu = new funciones();
        String consulta = "select Id from fr_pago where Frecuencia like '%"+tipo+"%'";
        String dato = "";
        Cursor cursor = fu.Cursor_sqlite(vista.getContext(), consulta);
        if(cursor.moveToNext()){
            dato = cursor.getString(0);


        }
        cursor.close();
        return dato;
    }

    /** Returns whether the loan was stored, so that only a stored loan is sent. */
    private boolean guardar_prestamo_local(){
        try{
            String ced,tp_prestamo,monto_prest,tiempo,cuotas_pagar,interes_cobrar,frecuencia,fin_pago,
                    fh_visita,fecha,id,nota,consulta_prestamo;
            Integer sync;
            Character cancelado;
            funciones fu = new funciones();

            // The temporary local Id is the number of pending (Sync=0) loans plus one; with two
            // pending loans the new row gets "3". guardar_prestamo_web later finds it again with
            // max(Id).
            String consulta = String.format("select count(Id)+1 from prestamos where Sync=0");

            Cursor id_prestamo_tmp = fu.Cursor_sqlite(vista.getContext(), consulta);
            if(id_prestamo_tmp.moveToNext()){
                id = id_prestamo_tmp.getString(0);
                // The client id is recovered by removing the display prefix from cod_cliente's
                // text.
                ced= cod_cliente.getText().toString().replace("Codigo Cliente:","");
                tp_prestamo= buscar_id_tp_prestamo(tp_prestamos.getSelectedItem().toString());
                monto_prest= monto.getText().toString();
                tiempo= plazo.getText().toString();
                cuotas_pagar= cuota.getText().toString();
                // Stores the rate as shown minus its label, e.g. "Interes: 20.0%" becomes "20.0%".
                interes_cobrar = interes.getText().toString().replace("Interes: ","");
                frecuencia= buscar_id_frec_pago(fr_pago.getSelectedItem().toString());
                fin_pago = edt_fh_fin.getText().toString();
                fh_visita = edt_fh_sig.getText().toString();
                fecha = fu.Fecha_Sistema();
                // se escapan las comillas simples del texto libre de la nota
                nota = edt_nota.getText().toString().replace("'", "''");
                sync = 0;
                cancelado = '0';
                // Fifteen values in the table's column order. sync 0 marks the row as pending
                // upload, cancelado is '0', and the last column is left as an empty string.
                consulta_prestamo = String.format("insert into prestamos values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s', '%s', '%s', '%s', '%s')"
                        , id,ced,tp_prestamo,monto_prest,tiempo,cuotas_pagar,interes_cobrar,frecuencia,fin_pago,fh_visita,sync,fecha,nota,cancelado,""
                );
                fu.crud_sqlite(vista.getContext(), consulta_prestamo);
            }
            id_prestamo_tmp.close();

            Snackbar.make(vista,"Listado prestamos actualizados", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            // true is returned unless an exception is thrown, including when the count query
            // yields no row and nothing is inserted.
            return true;

        }catch (Exception e){
            Toast.makeText(vista.getContext(),"No se logro guardar localmente el prestamo", Toast.LENGTH_SHORT).show();
            return false;
        }

    }


    /**
     * Forwards the uri to mListener only when one has been set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    /**
     * Selecting a frequency does nothing here, so a changed frequency reaches the end date only
     * when the visit date is picked again.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {

        if(v == guardar_prestamo){

            // "Codigo Cliente:123" splits into two parts, while the bare prefix "Codigo Cliente:"
            // splits into one, because split drops trailing empty strings. One part therefore
            // means no client id is shown.
            if (cod_cliente.getText().toString().split(":").length == 1){
                Modal_Aviso("Ingrese el cliente ante de guardar");
            }
            else if(monto.getText().toString().equals("0")|| monto.getText().toString().equals("")){
                Modal_Aviso("Ingrese el monto a prestar");
            }
            else if(plazo.getText().toString().equals("0") || plazo.getText().toString().equals("")){
                Modal_Aviso("Ingrese el plazo del prestamo");
            }
            else if(cuota.getText().toString().equals("0")|| cuota.getText().toString().equals("")){
                Modal_Aviso("Ingrese el valor de las cuotas");
            }
            else if(edt_fh_sig.getText().toString().equals("")){
                Modal_Aviso("Ingrese la fecha de visita");
            }
            else if(edt_fh_fin.getText().toString().equals("")){
                Modal_Aviso("Ingrese la fecha fin del prestamo");
            }
            else if(guardar_prestamo_local()){
                sincronizar_clientes();
            }

        }

        else if(v == fh_sig){
            seleccionar_fecha(edt_fh_sig);
        }

        else if(v == fh_fin){
            seleccionar_fecha(edt_fh_fin);

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs for a change in any of monto, plazo or cuota, so the totals follow each keystroke.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            Calcular_interes();
        }catch (NumberFormatException e){
            // a lone point is not a number yet; the totals follow once it is
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Counts the end date from today, not from the visit date just picked. Each instalment is one
     * week for Semanal, two for Quincenal and four for Mensual. With plazo 10 and Quincenal the
     * date moves 20 weeks, or 140 days. For an unmatched frequency the field is set to today.
     */
    private void calcular_fh_fin(){

        String fh_hoy, strDt;
        Integer dias;
        Date dia,fh_actual;
        try{

            // Formatting today and parsing it back yields today at midnight, dropping the time of
            // day before weeks are added.
            fh_actual = new Date();
            SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd");
            fh_hoy = simpleDate.format(fh_actual);

            dia =new SimpleDateFormat("yyyy-MM-dd").parse(fh_hoy);
            calendario.setTime(dia);
            dias = Integer.valueOf(plazo.getText().toString());

            if(fr_pago.getSelectedItem().toString().equals("Semanal (7 Dias)")){
                calendario.add(Calendar.WEEK_OF_MONTH, dias);
            }
            else if(fr_pago.getSelectedItem().toString().equals("Quincenal (15 Dias)")){
                calendario.add(Calendar.WEEK_OF_MONTH, (dias*2));
            }
            else if(fr_pago.getSelectedItem().toString().equals("Mensual (30 Dias)")){
                calendario.add(Calendar.WEEK_OF_MONTH, (dias*4));
            }

            strDt = simpleDate.format(calendario.getTime());
            edt_fh_fin.setText(strDt);
        }
        catch(ParseException e){
            Modal_Aviso(e.getMessage());
        }
        catch(NumberFormatException e){
            Modal_Aviso("Ingrese el plazo del prestamo");
        }

    }

    /**
     * Returns the Id of the first us_login row, or "" when the table is empty or the read fails.
     */
    private String id_us(){
        try{

            bd_sqlite bd = new bd_sqlite(vista.getContext());
            Cursor c;
            String dato = "";
            bd.Abrir();
            c = bd.db.rawQuery("select Id from us_login",null);
            if(c.moveToNext()){
                dato = c.getString(0);
            }
            c.close();
            bd.Cerrar();
            return dato;
        }catch (Exception e){
            // Volley builds the parameters on its own thread, so the toast is shown on the main one.
            vista.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(vista.getContext(), "Error al recuperar el id del usuario", Toast.LENGTH_SHORT).show();
                }
            });
            return "";
        }

    }

    /**
     * Number of clients still pending upload, as text, with "0" when the query returns no row.
     */
    private String Total_Cliente_NSYNC(){
        funciones fu = new funciones();

        Cursor cursor = fu.Cursor_sqlite(vista.getContext(), "select count(Ced) from clientes_tmp where Sinc=0");
        String total = "0";
        if (cursor.moveToNext()){
            total = cursor.getString(0);
        }
        cursor.close();
        return total;

    }

    /**
     * First step of the upload. It sends every pending client, then on any server reply moves on
     * to guardar_prestamo_web; on a network error the loan is not sent at this point.
     */
    private void sincronizar_clientes(){
        funciones fu = new funciones();
        final String url = fu.url_servidor +"agregar-editar-cliente.php";

        final ProgressDialog progreso = new ProgressDialog(vista.getContext());
        progreso.setTitle("Cargando");
        progreso.setMessage("Sinconizando informacion");
        progreso.setCancelable(false);
        // The Ced list sent, so that only those clients are marked synced.
        final String[] ced_enviados = {""};

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {
                // Replies of two characters or fewer skip parsing, but the loan is still sent
                // below. The reply is expected as {"Res":[{"Resultado":...}]}.
                if (response.length() > 2) {
                    try {

                        JSONObject myjson = new JSONObject(response);
                        String respuesta = myjson.getJSONArray("Res").getJSONObject(0).getString("Resultado");

                        if(respuesta.equals("Ok")){
                            Toast.makeText(vista.getContext(), "Cliente guardado en el servidor", Toast.LENGTH_SHORT).show();
                            // ced_enviados is already filled here, because getParams builds the
                            // body before the request is sent and so before any reply arrives.
                            fu.clientes_sincronizados(vista.getContext(), ced_enviados[0]);

                        }
                    } catch (Exception e) {
                        Modal_Aviso("No se logro interpetrar la respuesta del servidor");
                    }

                }
                // The loan is sent after any reply, whether the result was Ok, something else or
                // unparseable.
                guardar_prestamo_web();// hasta sincronizar los clientes se guarda el prestamo
                progreso.hide();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Neither the clients nor the loan are sent now; the loan stays in the local table
                // with Sync=0.
                Toast.makeText(vista.getContext(), "No se logro guardar en el servidor, se enviara luego la informacion", Toast.LENGTH_SHORT).show();
                progreso.hide();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                funciones fu = new funciones();
                Map<String, String> parametros = new HashMap<String, String>();

                // Each column is read by its own query with the same Sinc=0 filter, so the server
                // receives one value list per column.
                parametros.put("nombre",fu.Arreglo_Datos_SQLITE(vista.getContext(),"Nombre","clientes_tmp","Sinc=0"));
                parametros.put("apellido",fu.Arreglo_Datos_SQLITE(vista.getContext(),"Apellido","clientes_tmp","Sinc=0"));
                ced_enviados[0] = fu.Arreglo_Datos_SQLITE(vista.getContext(),"Ced","clientes_tmp","Sinc=0");
                parametros.put("ced",ced_enviados[0]);
                parametros.put("tp_neg",fu.Arreglo_Datos_SQLITE(vista.getContext(),"Tp_Negocio","clientes_tmp","Sinc=0"));
                parametros.put("direc",fu.Arreglo_Datos_SQLITE(vista.getContext(),"Direc","clientes_tmp","Sinc=0"));
                parametros.put("telef",fu.Arreglo_Datos_SQLITE(vista.getContext(),"Telefono","clientes_tmp","Sinc=0"));
                parametros.put("us",id_us());
                parametros.put("barrio",fu.Arreglo_Datos_SQLITE(vista.getContext(),"Barrio","clientes_tmp","Sinc=0"));
                // total tells the server how many pending clients the lists hold.
                parametros.put("total",Total_Cliente_NSYNC());


                return parametros;
            }

        };

        progreso.show();
        requestQueue.add(stringRequest);
    }

    private void guardar_prestamo_web(){

        final String url = fu.url_servidor +"guardar_prestamo.php";
        // The loan request is built only after the client reply, and it reuses the shared queue
        // and the stringRequest field.
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response.length() > 2) {
                    try {

                        JSONObject myjson = new JSONObject(response);
                        JSONObject dato = myjson.getJSONArray("Res").getJSONObject(0);


                        if(dato.getString("Resultado").equals("Ok")){
                            Toast.makeText(vista.getContext(), "Dato guardado en la nube", Toast.LENGTH_SHORT).show();
                            String consulta = "";
                            // The loan just saved is taken to be the pending row with the largest
                            // Id, the one guardar_prestamo_local numbered.
                            Cursor id = fu.Cursor_sqlite(vista.getContext(), "select max(Id) from prestamos where Sync=0");

                            if(id.moveToNext()){
                                // Semicolons are removed from the server Id, and single quotes in
                                // both Ids are doubled so each stays one SQL string literal.
                                consulta = String.format("update prestamos set Sync=1, Id='%s' where Id='%s'",dato.getString("Id_pres").replace(";","").replace("'", "''"),id.getString(0).replace("'", "''"));

                            }
                            id.close();
                            // After the local row is updated, the host activity is closed; this
                            // happens only when the server answered Ok.
                            fu.crud_sqlite(vista.getContext(),consulta);
                            ((Activity) vista.getContext()).finish();
                        }


                    } catch (Exception e) {
                        Modal_Aviso("No se logro interpretar la respuesta del servidor");
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The local row keeps Sync=0 and the form stays open.
                Toast.makeText(vista.getContext(), "No se logro guardar en la nube, se enviara luego la informaion", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametro = new HashMap<String,String>();// Se envia un mapa de informacion

                // All values are read from the form when Volley builds the body, not from the
                // stored row. fh_prest is taken fresh from Fecha_Sistema.
                parametro.put("id_cliente", cod_cliente.getText().toString().replace("Codigo Cliente:",""));
                parametro.put("tp_pres", buscar_id_tp_prestamo(tp_prestamos.getSelectedItem().toString()));
                parametro.put("monto", monto.getText().toString());
                parametro.put("n_cuota", plazo.getText().toString());
                parametro.put("v_cuota", cuota.getText().toString());
                parametro.put("intere", interes.getText().toString().replace("Interes: ",""));
                parametro.put("fr_pago", buscar_id_frec_pago(fr_pago.getSelectedItem().toString()));
                parametro.put("us_crea",id_us());
                parametro.put("fh_prest",fu.Fecha_Sistema());
                parametro.put("fh_visita",edt_fh_sig.getText().toString());
                parametro.put("fh_fin",edt_fh_fin.getText().toString());
                // The note is sent as typed, since quote doubling is only needed for the SQL
                // insert.
                parametro.put("nota",edt_nota.getText().toString());
                // A fixed 1, where the client request sends its count of rows.
                parametro.put("total","1");

                return parametro;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Stopping the queue ends its dispatcher threads along with the view that owns them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view built starts its own queue in onCreateView; it goes with the view.
        requestQueue.stop();
    }

    /**
     * Host activities implement this to receive the uri that onButtonPressed forwards.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



}
