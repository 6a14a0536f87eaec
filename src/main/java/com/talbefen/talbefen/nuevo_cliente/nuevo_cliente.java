/*
 * Collects a new client's details from a form and checks the required fields. It then inserts the
 * client into the local clientes_tmp table and posts the same fields to the server's
 * agregar-editar-cliente.php script with Volley. A press on the save button runs guardar_cliente,
 * which calls guardar_cliente_local, which calls enviar_datos_cliente; on an "Ok" reply, the reply
 * listener marks the local row as synced. The views, request queue, progress dialog and funciones
 * helper are all built in onCreateView and shared by every later step, so no click handler can run
 * before it. The exit button swaps this form for the client list.
 */
package com.talbefen.talbefen.nuevo_cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.talbefen.talbefen.vista_clientes_folder.vista_clientes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to register a new client, stored locally and sent to the server.
 * Use the {@link nuevo_cliente#newInstance} factory method to
 * create an instance of this fragment.
 */
public class nuevo_cliente extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the arguments bundle in onCreate; both stay null when the fragment is created
     * without arguments.
     */
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Inflated layout; its context backs the dialogs, toasts, database helper and request queue,
     * and the server callbacks use it for their messages.
     */
    View root;

    /**
     * Form fields; the click handlers read them and the server callbacks clear them.
     */
    TextInputEditText nombre, cedula, direccion, telefono,tp_negocio, apellido, barrio;
    Button cancelar, guardar;
    RequestQueue requestQueue;
    StringRequest stringRequest;
    String url_servidor;
    ProgressDialog progreso;
    ImageButton salir;
    /**
     * Helper that gives the server base URL and the local SQLite write used after an "Ok" reply.
     */
    funciones fu;
    public nuevo_cliente() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment nuevo_cliente.
     */
    public static nuevo_cliente newInstance(String param1, String param2) {
        nuevo_cliente fragment = new nuevo_cliente();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_nuevo_cliente, container, false);
        // A new queue is made each time the view is created; enviar_datos_cliente adds its request
        // to it, and onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(root.getContext());

        progreso = new ProgressDialog(root.getContext());
        progreso.setTitle("Cargando");
        progreso.setMessage("Esperando respuestal del servidor");
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be dismissed by the user; it is shown when the request is queued and
        // hidden when the reply or the error arrives.
        progreso.setCancelable(false);

        nombre = root.findViewById(R.id.txt_nombre_cliente);
        apellido=root.findViewById(R.id.txt_apellido_cliente);
        direccion = root.findViewById(R.id.txt_dir_cliente);
        tp_negocio = root.findViewById(R.id.txt_tp_neg_cliente);
        cedula = root.findViewById(R.id.txt_cedula_cliente);
        telefono = root.findViewById(R.id.txt_telefono_cliente);
        barrio=root.findViewById(R.id.txt_barrio);
        fu=new funciones();
        // Kept as a copy; enviar_datos_cliente builds its URL from fu.url_servidor directly.
        url_servidor=fu.url_servidor;

        guardar=root.findViewById(R.id.btn_guardar_cliente);
        salir=root.findViewById(R.id.btn_salir_add_cliente);

        guardar.setOnClickListener(this);
        salir.setOnClickListener(this);

        return root;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by identity, compared with the views found in onCreateView.
        if(v==guardar)
        {
            //nuevo cliente
            guardar_cliente();
        }else if(v==salir)
        {
            //salir sin guardar
            FragmentTransaction frg=getFragmentManager().beginTransaction();
            frg.replace(R.id.nav_host_fragment,new vista_clientes());

            frg.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Putting the replacement on the back stack lets the back key return to this form.
            frg.addToBackStack(null);
            frg.commit();
        }
    }

    /**
     * Shows a one-button notice built on the inflated view's context; Aceptar simply dismisses it.
     */
    private void Modal_Aviso(String texto)
    {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(root.getContext());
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
    private String id_us(){
        try {
            bd_sqlite bd=new bd_sqlite(root.getContext());
            String dato="";
            bd.Abrir();

            // Only the first row's Id is taken; with no rows the empty string set above is
            // returned.
            Cursor c=bd.db.rawQuery("select Id from us_login",null);
            if(c.moveToNext())
            {
                dato=c.getString(0);
            }
            c.close();
            bd.Cerrar();

            return dato;

        }catch (Exception er)
        {
            // Volley builds the parameters on its own thread, so the toast is shown on the main one.
            root.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(root.getContext(),"Error al recuperar el id del usuario",Toast.LENGTH_SHORT).show();
                }
            });
            // On any failure the user id is sent as an empty string, and the request still goes
            // out.
            return "";
        }
    }
    // Escapes single quotes so a value can be embedded in an SQL string literal
    private static String sql_texto(String valor)
    {
        // For example, O'Neil becomes O''Neil, which SQLite stores as O'Neil.
        return valor.replace("'", "''");
    }
    private void guardar_cliente()
    {
        // Checks run in this order and stop at the first empty field, so each press shows at most
        // one notice; business type and neighbourhood may be left blank.
        if(nombre.getText().toString().equals(""))
        {
            Modal_Aviso("Ingrese el nombre");
        }else if(apellido.getText().toString().equals(""))
        {
            Modal_Aviso("Ingrese el apellido");
        }
        else if(direccion.getText().toString().equals(""))
        {
            Modal_Aviso("Ingrese la direccion");
        }else if(telefono.getText().toString().equals(""))
        {
            Modal_Aviso("Ingrese el numero de telefono");
        }else if(cedula.getText().toString().equals(""))
        {
            Modal_Aviso("Ingrese el numero de cedula");
        }else
        {
            guardar_cliente_local();
        }
    }
    private void guardar_cliente_local()
    {
        try {
            funciones fu=new funciones();

            String ced=cedula.getText().toString();
            String nmb=nombre.getText().toString();
            String apellid=apellido.getText().toString();
            String negocio=tp_negocio.getText().toString();
            String dir=direccion.getText().toString();
            String telef=telefono.getText().toString();
            String barr=barrio.getText().toString();
            // Eight values in table column order, each text value escaped; the last is the literal
            // 0, and after an "Ok" reply the reply handler sets Sinc to '1' for the same cedula.
            String consulta=String.format("insert into clientes_tmp values('%s','%s','%s','%s','%s','%s','%s','%s')"
                    ,sql_texto(ced),sql_texto(nmb),sql_texto(apellid),sql_texto(negocio),sql_texto(dir),sql_texto(telef),sql_texto(barr),0);

            // If this call throws, the catch below skips both the server post and the snackbar.
            fu.crud_sqlite(root.getContext(),consulta);

            // Only queues the request; the snackbar below appears at once, before any server
            // reply.
            enviar_datos_cliente();

                Snackbar.make(root, "Listado cliente local actualizado", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();




        }catch (Exception er)
        {
            Toast.makeText(root.getContext(),"Error al actualizar la base de dato local",Toast.LENGTH_SHORT).show();
        }
    }
    private void enviar_datos_cliente()
    {
        String url=fu.url_servidor+"agregar-editar-cliente.php";

        stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply of two characters or fewer only hides the spinner, so the form keeps its
                // values.
                if(response.length()>2)
                {

                    try {
                        JSONObject json=new JSONObject(response);
                        JSONArray jsonarry=json.getJSONArray("Res");

                        // Only the first element of the Res array is checked; any result other
                        // than "Ok" leaves the form filled and shows no message.
                        if(jsonarry.getJSONObject(0).getString("Resultado").equals("Ok"))
                        {
                            Toast.makeText(root.getContext(),"Cliente guardado en el servidor",Toast.LENGTH_SHORT).show();

                            // The cedula field still holds the value just sent, because the fields
                            // are cleared only after this update.
                            String consulta="update clientes_tmp set Sinc='1' where Ced='"+sql_texto(cedula.getText().toString())+"'";

                            fu.crud_sqlite(root.getContext(),consulta);


                            cedula.setText("");
                            nombre.setText("");
                            apellido.setText("");
                            tp_negocio.setText("");
                            direccion.setText("");
                            telefono.setText("");
                            barrio.setText("");

                        }
                    }catch (Exception er)
                    {
                        // A reply that cannot be read as the expected JSON still clears the form;
                        // the local row keeps the 0 it was inserted with.
                        Modal_Aviso("No se logro interpetrar la respuesta del servidor");

                        cedula.setText("");
                        nombre.setText("");
                        apellido.setText("");
                        tp_negocio.setText("");
                        direccion.setText("");
                        telefono.setText("");
                        barrio.setText("");
                    }
                }
                progreso.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error, the local row keeps its 0, and the form is cleared
                // so another client can be entered.
                Toast.makeText(root.getContext(),"No se logro guardar en el servidor, se enviara luego la informacion",Toast.LENGTH_SHORT).show();
                progreso.hide();

                cedula.setText("");
                nombre.setText("");
                apellido.setText("");
                tp_negocio.setText("");
                direccion.setText("");
                telefono.setText("");
                barrio.setText("");

            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Values are read from the fields when Volley builds the body, which happens
                // before any reply callback can clear them.
                Map<String,String> parametros=new HashMap<>();

                parametros.put("nombre",nombre.getText().toString());
                parametros.put("apellido",apellido.getText().toString());
                parametros.put("ced",cedula.getText().toString());
                parametros.put("tp_neg",tp_negocio.getText().toString());
                parametros.put("direc",direccion.getText().toString() );
                parametros.put("telef",telefono.getText().toString());
                // Looks up the logged-in user's id in SQLite; an empty string is sent if it cannot
                // be read.
                parametros.put("us",id_us());
                parametros.put("barrio",barrio.getText().toString());
                // Sent as the fixed string "1" for every client.
                parametros.put("total","1");




                return parametros;
            }
        };
        // The spinner is shown before queueing; the success listener and the error listener each
        // hide it.
        progreso.show();
        requestQueue.add(stringRequest);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view built starts its own queue in onCreateView; it goes with the view.
        requestQueue.stop();
    }

    /**
     * Callback for passing interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
