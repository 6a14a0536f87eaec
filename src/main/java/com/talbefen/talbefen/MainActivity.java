/*
 * Drives the app's main screen: a navigation drawer plus a set of Volley POST requests that keep a
 * local SQLite store in step with a server. On creation it downloads the route's clients, two
 * lookup tables and the pending payments, and each reply clears or replaces local rows before
 * inserting the new ones. The drawer's sync destination and the sync menu item upload clients and
 * loans whose sent flag is 0; only an Ok reply marks them sent, and a successful loan upload then
 * asks the server for approval states. Request parameters read the logged-in user and route from
 * the us_login table, and every request goes through one shared queue created in onCreate.
 */
package com.talbefen.talbefen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate with the three top-level destinations and the drawer; onSupportNavigateUp
     * needs it to choose between going up and opening the drawer.
     */
    private AppBarConfiguration mAppBarConfiguration;

    /**
     * Server base URL copied from funciones in onCreate; the download methods append a script name
     * to it, so it must be set before they run.
     */
    String url_servidor;

    /**
     * Assigned and filled only in onSupportNavigateUp, from the intent extra named nombre.
     */
    TextView nombre;

    /**
     * One queue shared by every request; created in onCreate before the first download is queued.
     */
    RequestQueue requestQueue;

    /**
     * Holds only the most recently built request: each method assigns it and adds it to the queue
     * at once, so overwriting it does not drop an earlier request.
     */
    StringRequest stringRequest;

    /**
     * Shared by the three catalogue downloads, each of which reassigns it; a listener reads the
     * field as it stands when its own reply arrives.
     */
    ProgressDialog dialogo_progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_cliente, R.id.nav_prestamos)
                .setDrawerLayout(drawer)
                .build();
        // findNavController needs the host fragment from the layout set above, so this must follow
        // setContentView.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Binds the toolbar title and up/drawer icon, then the drawer menu items, to the same
        // controller, so picking a drawer item becomes a navigation.
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Two drawer destinations act as commands: arriving at them runs an action as well as
        // showing their fragment.
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {

                if(destination.getId() == R.id.nav_salir){
                    Salir_usuarios();
                }else if(destination.getId() == R.id.nav_sincr){
                    // The two uploads are queued independently; neither waits for the other to
                    // finish.
                    sincronizar_clientes();
                    sincronizar_prestamos();
                }

            }
        });

        // These assignments must come before the downloads below, which read url_servidor and add
        // to requestQueue.
        funciones fu= new funciones();
        url_servidor = fu.url_servidor;
        requestQueue = Volley.newRequestQueue(this);
        // The four downloads run side by side on the queue; Volley delivers their replies on the
        // main thread in whatever order they finish.
        consultar_clientes_web();
        tipo_prestamos();
        frecuencia_pago();
        rutas_hoy();
    }

    /**
     * Logging out means deleting every us_login row, the table id_us and id_ruta read; finish()
     * runs only if the delete succeeded, otherwise a toast is shown and the activity stays open.
     */
    private void Salir_usuarios(){

        try {

            bd_sqlite bd =new bd_sqlite(this);

            bd.Abrir();

            bd.db.execSQL("delete from us_login");

            bd.Cerrar();

            finish();

        }catch (Exception e){
            Toast.makeText(this, "Error al cerrar session", Toast.LENGTH_SHORT).show();
        }


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the same two uploads as the sync drawer destination; the call to super still
        // follows for every item.
        if(item.getItemId() == R.id.sync_info){
            sincronizar_clientes();
            sincronizar_prestamos();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // The user name is written into the drawer header each time up navigation is handled,
        // taken from the nombre extra of the intent that started the activity.
        nombre = findViewById(R.id.txt_usuario_nv);
        String us_nomb = getIntent().getStringExtra("nombre");
        nombre.setText(us_nomb);
        // On a top-level destination navigateUp opens the drawer instead of going back; if it
        // handles nothing, the activity's default up behaviour runs.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * Returns the Id of the first us_login row, or an empty string when the table is empty or
     * reading fails; each call opens and closes its own connection.
     */
    private String id_us(){

        try {

            bd_sqlite bd =new bd_sqlite(this);
            String dato="";

            bd.Abrir();

            Cursor c = bd.db.rawQuery("select Id from us_login",null);

            // Only the first row is read; any further rows are ignored.
            if(c.moveToNext()){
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
                    Toast.makeText(MainActivity.this, "Error al recuperar el id del usuario", Toast.LENGTH_SHORT).show();
                }
            });
            return "";
        }

    }
    /**
     * Same pattern as id_us but reads the Ruta column; consultar_clientes_web sends it as the ruta
     * parameter.
     */
    private String id_ruta(){

        try {

            bd_sqlite bd =new bd_sqlite(this);
            String dato="";

            bd.Abrir();

            Cursor c = bd.db.rawQuery("select Ruta from us_login",null);

            if(c.moveToNext()){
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
                    Toast.makeText(MainActivity.this, "Error al recuperar el id del usuario", Toast.LENGTH_SHORT).show();
                }
            });
            return "";
        }

    }

    // Duplica las comillas simples para usar el valor dentro de un literal SQL
    private String texto_sql(String valor){
        // For example it's becomes it''s. A null stays null, which String.format then writes as
        // the four letters null inside the quotes.
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Builds and shows a modal whose single Aceptar button only dismisses it; every reply handler
     * uses it when parsing or saving fails.
     */
    private void Modal_Aviso(String texto){

        AlertDialog.Builder dialogo = new AlertDialog.Builder(MainActivity.this);

        dialogo.setTitle("Aviso!");
        dialogo.setMessage(texto);
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogo.show();

    }

    /**
     * Downloads the clients of the user's route and rebuilds the synced part of clientes_tmp,
     * leaving unsent local clients (Sinc=0) in place.
     */
    private void consultar_clientes_web(){

        String url= url_servidor+"listado-clientes.php";

        final funciones fu = new funciones();

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    // The dialog is built and shown only once a reply arrives, and stored in the
                    // shared field.
                    dialogo_progreso = new ProgressDialog(MainActivity.this);
                    dialogo_progreso.setTitle("Cargando");
                    dialogo_progreso.setMessage("Cargando listado clientes");
                    dialogo_progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialogo_progreso.setMax(100);
                    dialogo_progreso.show();

                    // Replies of two characters or fewer skip parsing; the table is left untouched
                    // and the dialog is hidden further down.
                    if(response.length() > 2){

                        JSONObject json_pri = new JSONObject(response);
                        JSONArray json_llave = json_pri.getJSONArray("Listado");
                        String consulta_sqlite;
                        // Deleting after getJSONArray means a reply without a Listado array leaves
                        // the table unchanged, while an empty Listado still clears the synced
                        // rows.
                        fu.crud_sqlite(MainActivity.this, "delete from clientes_tmp where Sinc=1");

                        if(json_llave.length() > 0){

                            for (int i = 0; i < json_llave.length(); i++){
                                JSONObject datos_json = json_llave.getJSONObject(i);
                                String id_cliente = datos_json.getString("Cedula");
                                String nombre = datos_json.getString("Nombre");
                                String apellido = datos_json.getString("Apellido");
                                String tp_neg = datos_json.getString("Tipo_Negocio");
                                String dir = datos_json.getString("Direccion");
                                String telef = datos_json.getString("Telefono");
                                String barrio = datos_json.getString("Barrio");

                                // Each row is inserted with Sinc=1 so the next upload, which
                                // selects Sinc=0, does not send it back. Values are positional, so
                                // their order must match the table's columns.
                                consulta_sqlite= String.format("insert into clientes_tmp values('%s','%s', '%s','%s','%s', '%s', '%s' ,1)",texto_sql(id_cliente),texto_sql(nombre),texto_sql(apellido),texto_sql(tp_neg),texto_sql(dir),texto_sql(telef),texto_sql(barrio));
                                fu.crud_sqlite(MainActivity.this, consulta_sqlite);

                                // Integer percentage of rows done: with 3 rows it steps 33, 66,
                                // then 100.
                                dialogo_progreso.setProgress((i + 1) * 100 / json_llave.length());
                            }

                            dialogo_progreso.hide();

                            Toast.makeText(MainActivity.this, "Clientes Actualizado", Toast.LENGTH_SHORT).show();

                        }else {
                            dialogo_progreso.hide();
                            Toast.makeText(MainActivity.this, "Sin clientes", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Also covers the short-reply path, where the dialog was shown but not hidden
                    // by either branch.
                    dialogo_progreso.hide();

                }catch (Exception e){
                    dialogo_progreso.hide();
                    Modal_Aviso("Se genero un error al cargar el listado de clientes");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "No se logro conectar al servidor", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros=new HashMap<String, String>();
                // Evaluated when Volley builds the request; an empty string is sent if the route
                // cannot be read.
                parametros.put("ruta", id_ruta());
                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Replaces the tp_prestamo table with the server's loan types; the request carries no
     * parameters.
     */
    private void tipo_prestamos(){

        String url = url_servidor + "tp-prestamo.php";
        final funciones fu = new funciones();
        // Unlike the other two downloads, the dialog is configured before the request and only
        // shown once the reply arrives.
        dialogo_progreso = new ProgressDialog(MainActivity.this);

        dialogo_progreso.setTitle("Cargando");
        dialogo_progreso.setMessage("Cargando listado de tipo de prestamos");
        dialogo_progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogo_progreso.setMax(100);


        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    dialogo_progreso.show();

                    // The table is cleared before the reply is parsed, so a reply that cannot be
                    // parsed leaves it empty.
                    fu.crud_sqlite(MainActivity.this, "delete from tp_prestamo");

                    JSONObject json_llave = new JSONObject(response);
                    JSONArray json = json_llave.getJSONArray("Lista");

                    for(int i = 0; i < json.length(); i++){

                        JSONObject datos = json.getJSONObject(i);

                        String id = datos.getString("Id");
                        String tipo= datos.getString("Tipo");

                        // insert or replace makes a row that conflicts on a unique key replace the
                        // existing one instead of failing.
                        String consulta = String.format("insert or replace into tp_prestamo values('%s', '%s')",texto_sql(id), texto_sql(tipo));

                        fu.crud_sqlite(MainActivity.this, consulta);

                        // The loop body runs only when there is at least one element, so this
                        // division never sees a zero length.
                        dialogo_progreso.setProgress((i + 1) * 100 / json.length());

                    }

                    dialogo_progreso.hide();

                    Toast.makeText(MainActivity.this, "Listado de tipo de prestamos actualizados", Toast.LENGTH_SHORT).show();

                }catch (Exception e){

                    Modal_Aviso("Error al llenar el listado de prestamo");
                    dialogo_progreso.hide();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "No se logro conectar con el servidor", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros=new HashMap<String, String>();

                return parametros;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Replaces fr_pago with the server's payment frequencies, like tipo_prestamos but with the
     * dialog built inside the reply handler and no success toast.
     */
    private void frecuencia_pago(){

        String url = url_servidor + "fr-pago.php";
        final funciones fu= new funciones();

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dialogo_progreso = new ProgressDialog(MainActivity.this);
                    dialogo_progreso.setTitle("Cargando");
                    dialogo_progreso.setMessage("Cargando listado de frecuencia de pago");
                    dialogo_progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialogo_progreso.setMax(100);

                    dialogo_progreso.show();

                    // Cleared before parsing, as in tipo_prestamos, so an unreadable reply leaves
                    // the table empty.
                    fu.crud_sqlite(MainActivity.this, "delete from fr_pago");

                    JSONObject json_llave = new JSONObject(response);
                    JSONArray json = json_llave.getJSONArray("Lista");

                    for (int i = 0; i < json.length(); i++){

                        JSONObject datos = json.getJSONObject(i);
                        String id = datos.getString("Id");
                        String desc = datos.getString("Descripcion");

                        String consulta = String.format("insert or replace into fr_pago values('%s','%s')", texto_sql(id), texto_sql(desc));

                        fu.crud_sqlite(MainActivity.this, consulta);

                        dialogo_progreso.setProgress((i + 1) * 100 / json.length());

                    }

                    dialogo_progreso.hide();

                }catch (Exception e){
                    Modal_Aviso("No se logro guardar el listado de frecuencia de pagos");
                    dialogo_progreso.hide();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "No se logro conectar con el servidor", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros=new HashMap<String, String>();

                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Counts unsent clients for the total parameter. count(Ced) skips rows whose Ced is null; an
     * aggregate without grouping always yields one row, so the 0 fallback applies only if the
     * cursor comes back empty.
     */
    private String Total_Cliente_NSYNC()
    {
        funciones fu = new funciones();
        Cursor cursor = fu.Cursor_sqlite(this,"select count(Ced) from clientes_tmp where Sinc=0");
        String total="0";
        if(cursor.moveToNext())
        {
            total= cursor.getString(0);
        }
        cursor.close();

        return total;
    }

    /**
     * Same kind of count over prestamos with Sync=0, counting only non-null Id values;
     * sincronizar_prestamos sends it as total.
     */
    private String Total_Prestamo_NSYNC()
    {
        funciones fu = new funciones();
        Cursor cursor = fu.Cursor_sqlite(this,"select count(Id) from prestamos where Sync=0");
        String total="0";
        if(cursor.moveToNext())
        {
            total= cursor.getString(0);
        }
        cursor.close();

        return total;
    }

    /**
     * Counts loans with Estado=0; actualizar_estado_prestamos sends it along with their Ids.
     */
    private String Total_Prestamo_No_Aprobado()
    {
        funciones fu = new funciones();
        Cursor cursor = fu.Cursor_sqlite(this,"select count(Id) from prestamos where Estado=0");
        String total="0";
        if(cursor.moveToNext())
        {
            total= cursor.getString(0);
        }
        cursor.close();

        return total;
    }

    /**
     * Sends every local client with Sinc=0 in one POST; the server reply decides whether the ones
     * sent are marked as sent.
     */
    public void sincronizar_clientes()
    {
        // Reads the base URL from funciones directly, the same source the url_servidor field is
        // copied from.
        final funciones fu= new funciones();
        String url = fu.url_servidor + "agregar-editar-cliente.php";
        // Local to this call and not cancelable, so each sync hides its own dialog even when
        // several run at once.
        final ProgressDialog progreso = new ProgressDialog(this);

        progreso.setTitle("Cargando");
        progreso.setMessage("Sinconizando informacion");
        progreso.setCancelable(false);
        // The Ced list sent, so that only those clients are marked synced.
        final String[] ced_enviados = {""};


        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A reply of two characters or fewer counts as no answer: nothing is marked and
                // only the dialog is hidden.
                if(response.length() > 2)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("Res");
                        // Only the first element of Res is read.
                        JSONObject json = jsonArray.getJSONObject(0);

                        // Any Resultado other than Ok leaves every client unsent, so they are all
                        // sent again on the next sync.
                        if(json.getString("Resultado").equals("Ok"))
                        {
                            Toast.makeText(MainActivity.this, "Cliente guardado en el servidor", Toast.LENGTH_SHORT).show();
                            // Marks only the clients sent as synced, so a client added between
                            // building the parameters and this reply is sent next time.
                            fu.clientes_sincronizados(MainActivity.this, ced_enviados[0]);

                        }

                    }catch (Exception e)
                    {
                        Modal_Aviso("No se logro interpetrar la respuesta del servidor");
                    }

                }

                // Reached on every path through this listener, including a parse failure.
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "No se logro guardar en el servidor, se enviara luego la informacion", Toast.LENGTH_SHORT).show();
                progreso.hide();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Each column comes from a separate Arreglo_Datos_SQLITE query with the same
                // Sinc=0 filter.
                funciones fu = new funciones();

                Map<String,String> parametros = new HashMap<String, String>();
                parametros.put("nombre", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Nombre","clientes_tmp", "Sinc=0"));
                parametros.put("apellido", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Apellido","clientes_tmp", "Sinc=0"));
                ced_enviados[0] = fu.Arreglo_Datos_SQLITE(MainActivity.this,"Ced","clientes_tmp", "Sinc=0");
                parametros.put("ced", ced_enviados[0]);
                parametros.put("tp_neg", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Tp_Negocio","clientes_tmp", "Sinc=0"));
                parametros.put("direc", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Direc","clientes_tmp", "Sinc=0"));
                parametros.put("telef", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Telefono","clientes_tmp", "Sinc=0"));
                // The user Id is read on Volley's thread; on failure an empty value is sent and
                // the toast is posted to the main thread.
                parametros.put("us", id_us());
                parametros.put("barrio",fu.Arreglo_Datos_SQLITE(MainActivity.this,"Barrio","clientes_tmp", "Sinc=0"));
                parametros.put("total", Total_Cliente_NSYNC());
                return parametros;
            }
        };

        // The dialog appears before queuing and is hidden by whichever listener runs.
        progreso.show();
        requestQueue.add(stringRequest);
    }

    /**
     * Sends every loan with Sync=0. Only if the server answers Ok are they marked as sent, given
     * the server's ids and their approval states refreshed.
     */
    public void sincronizar_prestamos()
    {
        final funciones fu= new funciones();
        final ProgressDialog progreso = new ProgressDialog(this);

        progreso.setTitle("Cargando");
        progreso.setMessage("Enviando datos al servidor");
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progreso.setCancelable(false);

        // Built from the funciones base URL, like sincronizar_clientes.
        String url = fu.url_servidor + "guardar_prestamo.php";


        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Short replies are ignored; no loan is marked and the states are not refreshed.
                if(response.length() > 2)
                {

                    try
                    {


                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("Res");
                        JSONObject json = jsonArray.getJSONObject(0);

                        if(json.getString("Resultado").equals("Ok"))
                        {
                            Toast.makeText(MainActivity.this, "Prestamos guardado en el servidor", Toast.LENGTH_SHORT).show();
                            // Each loan sent (Sync=0, in the order sent) is marked synced and
                            // takes its server id from Id_pres, given in the same order.
                            String[] ids = json.getString("Id_pres").split(";");
                            // A direct connection is opened so the update can take bound
                            // arguments; the server ids and rowids are passed as values rather
                            // than formatted into the SQL.
                            bd_sqlite bd = new bd_sqlite(MainActivity.this);
                            bd.Abrir();
                            Cursor enviados = bd.db.rawQuery("select rowid from prestamos where Sync=0", null);
                            // Stops at whichever runs out first: if Id_pres holds 15;16 and three
                            // rows are unsent, the first two take those Ids and Sync=1 and the
                            // third stays unsent for the next sync.
                            for (int i = 0; i < ids.length && enviados.moveToNext(); i++)
                            {
                                bd.db.execSQL("update prestamos set Sync=1, Id=? where rowid=?", new Object[]{ids[i], enviados.getLong(0)});
                            }
                            enviados.close();
                            bd.Cerrar();
                            // Runs only after a successful upload, so the server already has the
                            // loans whose state is being asked for, under their server ids.
                            actualizar_estado_prestamos();
                        }

                    }catch (Exception e)
                    {
                        Modal_Aviso("No se logro interpretar la respuesta del servidor");
                    }

                }
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(MainActivity.this, "No se logro guardar en la nube, se enviara luego la informaion", Toast.LENGTH_SHORT).show();
                progreso.hide();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parametro = new HashMap<String, String>();

                //CLIENTES

                parametro.put("id_cliente", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Cliente","prestamos","Sync=0"));

                //INFORMACION DEL PRESTAMO

                parametro.put("tp_pres", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Tipo","prestamos","Sync=0"));
                parametro.put("monto", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Monto","prestamos","Sync=0"));
                parametro.put("n_cuota", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Cuotas","prestamos","Sync=0"));
                parametro.put("v_cuota", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Valor_Cuota","prestamos","Sync=0"));
                parametro.put("intere", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Interes","prestamos","Sync=0"));
                parametro.put("fr_pago", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Frecuencia","prestamos","Sync=0"));
                parametro.put("us_crea", id_us());
                // The loan date is the value of Fecha_Sistema at send time, not a stored column,
                // and one value covers every loan in the batch.
                parametro.put("fh_prest", fu.Fecha_Sistema());
                parametro.put("fh_visita", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Visita","prestamos","Sync=0"));
                parametro.put("fh_fin", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Fin","prestamos","Sync=0"));
                parametro.put("nota", fu.Arreglo_Datos_SQLITE(MainActivity.this,"Nota_Soli","prestamos","Sync=0"));
                parametro.put("total", Total_Prestamo_NSYNC());
                return parametro;

            }
        };
        progreso.show();
        requestQueue.add(stringRequest);

    }

    /**
     * Asks the server for the state of every loan still at Estado=0 and writes the states back by
     * Id; only a successful loan upload calls it.
     */
    private void actualizar_estado_prestamos()
    {
        final funciones fu= new funciones();
        final ProgressDialog progreso = new ProgressDialog(this);

        progreso.setTitle("Cargando");
        progreso.setMessage("Enviando datos al servidor");
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progreso.setCancelable(false);

        String url = fu.url_servidor + "actualizar_estado_prestamo.php";


        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if(response.length() > 2)
                {

                    try
                    {

                        JSONObject json = new JSONObject(response);
                        // optJSONArray returns null when Lista is missing; the length call then
                        // throws into the catch, which shows the modal.
                        JSONArray json_llave = json.optJSONArray("Lista");
                        for (int i = 0; i < json_llave.length(); i++)
                        {
                            JSONObject datos = json_llave.getJSONObject(i);
                            String prestamo = datos.getString("Prestamo");
                            String estado = datos.getString("Resultado");
                            // Matches on the server Id stored by sincronizar_prestamos; a Prestamo
                            // with no local match updates nothing.
                            String consulta = String.format("update prestamos set Estado='%s' where Id='%s'", texto_sql(estado), texto_sql(prestamo));

                            fu.crud_sqlite(MainActivity.this, consulta);

                        }

                        Toast.makeText(MainActivity.this, "Estado de prestamos actualizados", Toast.LENGTH_SHORT).show();

                    }catch (Exception e)
                    {
                        Modal_Aviso("No se logro interpretar la respuesta del servidor");
                    }

                }
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(MainActivity.this, "No se logro actualizar los estado de los prestamos", Toast.LENGTH_SHORT).show();
                progreso.hide();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parametros = new HashMap<String, String>();

                // Ids of loans still at Estado=0, read on Volley's thread when the request is
                // sent.
                parametros.put("prestamos", fu.Arreglo_Datos_SQLITE(MainActivity.this, "Id", "prestamos", "Estado=0"));
                parametros.put("total", Total_Prestamo_No_Aprobado());
                return parametros;

            }
        };
        progreso.show();
        requestQueue.add(stringRequest);

    }

    /**
     * Replaces the pendientes table with the pending payments the server lists for this user and
     * the date from Fecha_Sistema.
     */
    private void rutas_hoy()
    {
        final funciones fu = new funciones();
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle("Cargando");
        progressDialog.setMessage("Descargando informacion espere");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        String url = fu.url_servidor + "listado_abonos_pendientes.php";

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // Short replies leave pendientes as it was.
                if(response.length() > 2)
                {

                    try
                    {

                        // Cleared before parsing, so a reply without a Listado array fails on the
                        // null array after the table is already empty, and the modal is shown.
                        fu.crud_sqlite(MainActivity.this, "delete from pendientes");

                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray json_llave = jsonObject.optJSONArray("Listado");
                        for (int i = 0; i < json_llave.length(); i++)
                        {
                            JSONObject datos = json_llave.getJSONObject(i);
                            String id_prestamo = datos.getString("Id");
                            String cliente = datos.getString("Cliente");
                            String direccion = datos.getString("Direccion");
                            String telefono = datos.getString("Telefono");
                            String negocio = datos.getString("Tipo_Negocio");

                            // Values go in the order Id, Cliente, Direccion, Tipo_Negocio,
                            // Telefono, which differs from the order they were read; the table's
                            // columns must follow this insert order.
                            String consulta = String.format("insert into pendientes values ('%s','%s','%s','%s','%s')", texto_sql(id_prestamo), texto_sql(cliente), texto_sql(direccion), texto_sql(negocio), texto_sql(telefono));
                            fu.crud_sqlite(MainActivity.this, consulta);

                        }

                    }catch (Exception e)
                    {
                        Modal_Aviso("No se logro interpretar la respuesta del servidor");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure leaves pendientes untouched.
                Toast.makeText(MainActivity.this, "No se logro cargar el listado de abonos pendientes", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<String, String>();
                // Both values are read when Volley builds the request, not when rutas_hoy is
                // called.
                parametros.put("us", id_us());
                parametros.put("fh", fu.Fecha_Sistema());

                return parametros;
            }
        };
        requestQueue.add(stringRequest);
    }




}
