/*
 * Fragment for the closing of a work period. When its view is built it shows the summed amounts of
 * local loans and payments, and its button uploads unsynced clients and loans and then asks the
 * server to record the close. Each upload is a Volley POST whose getParams reads the pending rows
 * through funciones as semicolon-joined strings, so the values are read when the queue sends the
 * request, not when it is built. The three requests share one RequestQueue and the stringRequest
 * field. A close answered with Ok empties the local tables and finishes the hosting Activity.
 */
package com.talbefen.talbefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class cierre extends Fragment implements View.OnClickListener {
    View vista;
    Button btn_cierre;
    TextView prestamos, abonos;
    ProgressDialog progressDialog;
    /**
     * Created once per view in onCreateView, and every sync and close request is added to it.
     */
    RequestQueue requestQueue;
    /**
     * Each request method overwrites this before queueing, so it refers only to the request built
     * last, not to any one in flight.
     */
    StringRequest stringRequest;

    public cierre() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vista = inflater.inflate(R.layout.fragment_cierre, container, false);
        requestQueue = Volley.newRequestQueue(vista.getContext());
        //Objetos
        btn_cierre = vista.findViewById(R.id.btn_cierre);
        prestamos = vista.findViewById(R.id.txt_cierre_pres);
        abonos = vista.findViewById(R.id.txt_cierre_abono);

        // Runs once each time the view is built, before the click listener is attached.
        calcular_prestamos();

        //Progress de barra
        progressDialog = new ProgressDialog(vista.getContext());
        progressDialog.setTitle("Cargando...");
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Realizando Cierre");

        //Listener
        btn_cierre.setOnClickListener(this);

        return vista;
    }

    private void Modal_Aviso(String texto) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(vista.getContext());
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
     * Reads sum(Monto) from prestamos and from abonos, each through its own cursor and connection.
     * Example: loans of 1000 and 500 display as 1500.0, because the Float is printed with
     * String.valueOf.
     */
    private void calcular_prestamos() {
        try {
            funciones fu = new funciones();

            String consulta ="select sum(Monto) from prestamos";
            String consulta2 ="select sum(Monto) from abonos";

            Cursor c_pres = fu.Cursor_sqlite(vista.getContext(), consulta);
            Cursor c_abonos = fu.Cursor_sqlite(vista.getContext(), consulta2);

            float prestado = 0f;
            float recolectado = 0f;

            // sum() devuelve null cuando la tabla esta vacia
            if (c_pres.moveToNext() && c_pres.getString(0) != null) {
                prestado = Float.valueOf(c_pres.getString(0));
            }

            if (c_abonos.moveToNext() && c_abonos.getString(0) != null) {
                recolectado = Float.valueOf(c_abonos.getString(0));
            }
            c_pres.close();
            c_abonos.close();
            prestamos.setText(String.valueOf(prestado));
            abonos.setText(String.valueOf(recolectado));
        } catch (Exception e) {
            Toast.makeText(vista.getContext(), "No se logro calcular los prestamos", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts clients with Sinc=0 and returns the number as text for the total parameter. A count
     * query yields one row even on an empty table, so the default "0" is kept only if no row comes
     * back.
     */
    private String Total_Cliente_NSYNC() {
        funciones fu = new funciones();
        Cursor cursor = fu.Cursor_sqlite(vista.getContext(), "select count(Ced) from clientes_tmp where Sinc=0");
        String total = "0";
        if (cursor.moveToNext()) {
            total = cursor.getString(0);
        }
        cursor.close();
        return total;
    }

    /**
     * Same as Total_Cliente_NSYNC for loans with Sync=0; count(Id) counts only rows whose Id is
     * not null.
     */
    private String Total_Prestamo_NSYNC() {
        funciones fu = new funciones();
        Cursor cursor = fu.Cursor_sqlite(vista.getContext(), "select count(Id) from prestamos where Sync=0");
        String total = "0";
        if (cursor.moveToNext()) {
            total = cursor.getString(0);
        }
        cursor.close();
        return total;
    }

    /**
     * Sends every client with Sinc=0 in one POST, each field being one column joined in row order,
     * so two pending clients give a ced value like "001;002;". Only when the reply parses and its
     * first Res entry says Ok are those cedulas marked as synced; otherwise they keep Sinc=0 and
     * are sent again on the next close.
     */
    public void sincronizar_clientes() {
        funciones fu = new funciones();
        String url = fu.url_servidor + "agregar-editar-cliente.php";
        ProgressDialog progreso = new ProgressDialog(vista.getContext());
        progreso.setTitle("Cargando");
        progreso.setMessage("Sinconizando informacion");
        progreso.setCancelable(false);
        // The Ced list sent, so that only those clients are marked synced.
        final String[] ced_enviados = {""};
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply of two characters or fewer is passed over with no message, but the
                // progress dialog is still hidden below.
                if (response.length() > 2) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("Res");

                        if (jsonArray.getJSONObject(0).getString("Resultado").equals("Ok")) {
                            Toast.makeText(vista.getContext(), "Cliente guardado en el servidor", Toast.LENGTH_SHORT).show();
                            // Uses the list captured when getParams ran, so a client added after
                            // that keeps Sinc=0.
                            fu.clientes_sincronizados(vista.getContext(), ced_enviados[0]);
                        }

                    } catch (Exception e) {
                        Modal_Aviso("No se logro interpetrar la respuesta del servidor");
                    }
                }
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the rows keep Sinc=0, so a later close sends them
                // again.
                Toast.makeText(vista.getContext(), "No se logro guardar en el servidor, se enviara luego la informacion", Toast.LENGTH_SHORT).show();
                progreso.hide();
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Each Arreglo_Datos_SQLITE call opens its own connection and runs its own query
                // against the rows present at that moment.
                funciones fu = new funciones();
                Map<String, String> parametros = new HashMap<>();
                parametros.put("nombre", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Nombre", "clientes_tmp", "Sinc=0"));
                parametros.put("apellido", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Apellido", "clientes_tmp", "Sinc=0"));
                ced_enviados[0] = fu.Arreglo_Datos_SQLITE(vista.getContext(), "Ced", "clientes_tmp", "Sinc=0");
                parametros.put("ced", ced_enviados[0]);
                parametros.put("tp_neg", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Tp_Negocio", "clientes_tmp", "Sinc=0"));
                parametros.put("direc", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Direc", "clientes_tmp", "Sinc=0"));
                parametros.put("telef", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Telefono", "clientes_tmp", "Sinc=0"));
                parametros.put("us", id_us());
                parametros.put("barrio", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Barrio", "clientes_tmp", "Sinc=0"));
                parametros.put("total", Total_Cliente_NSYNC());
                return parametros;
            }
        };
        progreso.show();
        requestQueue.add(stringRequest);
    }

    /**
     * Follows the same pattern as sincronizar_clientes for loans with Sync=0. On Ok, a single
     * update without a where clause sets Sync=1 on every row of prestamos.
     */
    public void sincronizar_prestamos() {
        funciones fu = new funciones();
        ProgressDialog progreso = new ProgressDialog(vista.getContext());
        progreso.setTitle("Cargando");
        progreso.setMessage("Enviando datos al servidor");
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progreso.setCancelable(false);

        String url = fu.url_servidor + "guardar_prestamo.php";

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 2) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("Res");

                        if (jsonArray.getJSONObject(0).getString("Resultado").equals("Ok")) {
                            Toast.makeText(vista.getContext(), "Prestamos guardado en el servidor", Toast.LENGTH_SHORT).show();
                            String consulta = "update prestamos set Sync=1";
                            fu.crud_sqlite(vista.getContext(), consulta);
                        }

                    } catch (Exception e) {
                        Modal_Aviso("No se logro interpretar la respuesta del servidor");
                    }
                }
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(vista.getContext(), "No se logro guardar en la nube, se enviara luego la informaion", Toast.LENGTH_SHORT).show();
                progreso.hide();
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametro = new HashMap<>();
                parametro.put("id_cliente", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Cliente", "prestamos", "Sync=0"));
                parametro.put("tp_pres", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Tipo", "prestamos", "Sync=0"));
                parametro.put("monto", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Monto", "prestamos", "Sync=0"));
                parametro.put("n_cuota", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Cuotas", "prestamos", "Sync=0"));
                parametro.put("v_cuota", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Valor_Cuota", "prestamos", "Sync=0"));
                parametro.put("intere", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Interes", "prestamos", "Sync=0"));
                parametro.put("fr_pago", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Frecuencia", "prestamos", "Sync=0"));
                parametro.put("us_crea", id_us());
                // The loan date sent is the device time at send, not the stored Fh_Creado.
                parametro.put("fh_prest", fu.Fecha_Sistema());
                parametro.put("fh_visita", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Visita", "prestamos", "Sync=0"));
                parametro.put("fh_fin", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Fin", "prestamos", "Sync=0"));
                parametro.put("nota", fu.Arreglo_Datos_SQLITE(vista.getContext(), "Nota_Soli", "prestamos", "Sync=0"));
                parametro.put("total", Total_Prestamo_NSYNC());
                return parametro;
            }
        };
        progreso.show();
        requestQueue.add(stringRequest);
    }

    /**
     * Each call only builds and queues its request and then returns, so this catch sees errors
     * raised while building them; server replies and failures arrive later through each request's
     * own listeners.
     */
    private void cierre_movil() {
        try {
            sincronizar_clientes();
            sincronizar_prestamos();

            Cierre_nube();
        } catch (Exception e) {
            Modal_Aviso("No se logro realizar el cierre");
        }
    }

    /**
     * Returns the Id of the first row in us_login as text, or an empty string when the table has
     * no rows or the read throws. It opens and closes its own connection on every call.
     */
    private String id_us() {
        try {
            bd_sqlite bd = new bd_sqlite(vista.getContext());
            String dato = "";
            bd.Abrir();
            Cursor c = bd.db.rawQuery("select Id from us_login", null);

            if (c.moveToNext()) {
                dato = c.getString(0);
            }

            c.close();
            bd.Cerrar();
            return dato;
        } catch (Exception e) {
            // Volley builds the parameters on its own thread, so the toast is shown on the main one.
            vista.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(vista.getContext(), "Error al recuperar el id del usuario", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return "";
    }

    /**
     * Posts the device's current time and the us_login Id to cierre.php. Unlike the two uploads it
     * shows no progress dialog, and it reports errors and success with dialogs rather than toasts.
     */
    private void Cierre_nube() {
        funciones fu = new funciones();
        String url = fu.url_servidor + "cierre.php";

        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 2) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("Res");

                        if (jsonArray.getJSONObject(0).getString("Resultado").equals("Ok")) {
                            Modal_Aviso("Cierre realizado");
                            // The local data goes once the close is recorded, after the uploads were sent.
                            String abonos = "delete from abonos";
                            String pres = "delete from prestamos";
                            String pend = "delete from pendientes";

                            fu.crud_sqlite(vista.getContext(), abonos);
                            fu.crud_sqlite(vista.getContext(), pres);
                            fu.crud_sqlite(vista.getContext(), pend);
                            // us_login is emptied as well, so id_us returns an empty string
                            // afterwards; clientes_tmp, fr_pago, tp_prestamo and no_abonados keep
                            // their rows.
                            fu.crud_sqlite(vista.getContext(),"delete from us_login");
                            ((Activity) vista.getContext()).finish();
                        }

                    } catch (Exception e) {
                        // Also reached if the view's Context is not an Activity, since the
                        // ClassCastException from the cast above is an Exception.
                        Modal_Aviso("Error al realizar el cierre");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Modal_Aviso("No se conecto con el servidor, intente mas luego");
            }
        }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametro = new HashMap<>();
                parametro.put("fh", fu.Fecha_Sistema());
                parametro.put("us", id_us());
                return parametro;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public void onClick(View v) {
        // The fragment itself is the listener, so the clicked view is compared with btn_cierre.
        if (v == btn_cierre) {
            cierre_movil();
        }
    }
}
