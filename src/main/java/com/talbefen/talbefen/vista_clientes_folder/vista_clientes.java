/*
 * Client directory screen backed by the local clientes_tmp table. When the view is created it
 * loads every client into clientes_arreglo and wraps that list in ad_vista_clientes. Each change
 * of the search box then re-queries, clearing and refilling the same list with rows whose full
 * name contains the typed text. The add button swaps nuevo_cliente into nav_host_fragment with a
 * back-stack entry, and opciones_items offers a dialog that opens the new-loan fragment or the
 * payments activity for one client. The optional parameters set by newInstance travel in the
 * fragment's arguments and are read back in onCreate.
 */
package com.talbefen.talbefen.vista_clientes_folder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.talbefen.talbefen.R;
import com.talbefen.talbefen.abonos.vista_abonos;
import com.talbefen.talbefen.funciones;
import com.talbefen.talbefen.nuevo_cliente.nuevo_cliente;
import com.talbefen.talbefen.nuevo_prestamos.prestamos;

import java.util.ArrayList;

public class vista_clientes extends Fragment implements View.OnClickListener,TextWatcher {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;



    View vista;

    ProgressDialog progressDialog;
    RecyclerView recyclerView_clientes;
    ImageView btn_add_cliente;
    TextInputEditText txt_buscar_cliente;
    ad_vista_clientes adaptador_cliente;

    ArrayList<vista_clientesVO> clientes_arreglo;

    RequestQueue requestQueue;
    StringRequest stringRequest;

    String url_servidor;
    ProgressBar progreso;


    public vista_clientes() {
        // Required empty public constructor
    }

    /**
     * Putting the values in the arguments Bundle rather than in fields lets Android restore them
     * when it re-creates the fragment.
     */
    public static vista_clientes newInstance(String param1, String param2) {
        vista_clientes fragment = new vista_clientes();

        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built through the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        vista = inflater.inflate(R.layout.fragment_vista_clientes, container, false);


        funciones fu = new funciones();
        url_servidor = fu.url_servidor;

        clientes_arreglo = new ArrayList<>();

        recyclerView_clientes = vista.findViewById(R.id.rcy_listado_clientes);
        recyclerView_clientes.setLayoutManager(new LinearLayoutManager(vista.getContext()));

        btn_add_cliente = vista.findViewById(R.id.btn_add_cliente);
        txt_buscar_cliente = vista.findViewById(R.id.txt_cliente_buscar);

        requestQueue = Volley.newRequestQueue(vista.getContext());


        btn_add_cliente.setOnClickListener(this);


        //Esto es para preparar el progreso de carga de datos
        progressDialog = new ProgressDialog(vista.getContext());
        progressDialog.setTitle("Cargando");
        progressDialog.setMessage("Esperando respuesta del servidor");

        // Loads the full list before the adapter and text listener exist, so the first display
        // shows every client without a search having run.
        listado_clientes();




        adaptador_cliente = new ad_vista_clientes(clientes_arreglo, vista.getContext());
        txt_buscar_cliente.addTextChangedListener(this);

        recyclerView_clientes.setAdapter(adaptador_cliente);


        return vista;


    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onClick(View view) {
       // Reference comparison with the add button; clicks from any other view are ignored.
       if (view == btn_add_cliente){
            FragmentTransaction frg = getFragmentManager().beginTransaction();

            frg.replace(R.id.nav_host_fragment,new nuevo_cliente());
            frg.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The back-stack entry lets Back return from nuevo_cliente to this list.
            frg.addToBackStack(null);
            frg.commit();
        }

    }



    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        // Runs on every edit, so each keystroke issues a fresh query. An empty box gives the
        // pattern '%%', which lists every client whose name parts are not NULL.
        buscar_cliente();

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }


    //Listado de clientes
    private void listado_clientes() {

        funciones fu = new funciones();
        // Column positions: 0 id, 1 first name, 2 last name, 3 business, 4 address, 5 phone, 6
        // neighborhood.
        Cursor cursor = fu.Cursor_sqlite(vista.getContext(),"select * from clientes_tmp");


        while (cursor.moveToNext()){
            // Joined with one space, matching the Nombre || ' ' || Apellido expression the search
            // queries against; a NULL part is formatted as the text "null".
            String nombre = String.format("%s %s",cursor.getString(1),cursor.getString(2));
            String negocio = cursor.getString(3);
            String dir = cursor.getString(4);
            String telef = cursor.getString(5);
            String id = cursor.getString(0);
            String barrio = cursor.getString(6);

            vista_clientesVO vo = new vista_clientesVO(nombre,negocio,dir,telef,id,barrio);
            clientes_arreglo.add(vo);

        }
        cursor.close();


    }

    //Buscar el cliente
    private void buscar_cliente(){

        try{

            // The list is emptied and the adapter detached first. Reattaching after the refill
            // makes the RecyclerView rebind from scratch instead of relying on change
            // notifications. If the query throws, the adapter stays detached, so the list shows
            // empty alongside the toast.
            clientes_arreglo.clear();
            recyclerView_clientes.setAdapter(null);


            funciones fu = new funciones();
            //Traer el dato ingresado en el focus
            String dato_buscar = txt_buscar_cliente.getText().toString().replace("'", "''");
            // Wildcards on both sides make this a substring match, case-insensitive for ASCII in
            // SQLite: typing "an" finds both "Ana Ruiz" and "Juan Gil". If either name column is
            // NULL, the concatenation is NULL and the row never matches.
            String consulta = "select * from clientes_tmp where Nombre || ' ' || Apellido like '%"+dato_buscar+"%'";

            Cursor cursor = fu.Cursor_sqlite(vista.getContext(),consulta);

            while (cursor.moveToNext()){
                String nombre = String.format("%s %s",cursor.getString(1),cursor.getString(2));
                String negocio = cursor.getString(3);
                String dir = cursor.getString(4);
                String telef = cursor.getString(5);
                String id = cursor.getString(0);
                String barrio = cursor.getString(6);
                clientes_arreglo.add(new vista_clientesVO(nombre,negocio,dir,telef,id,barrio));
            }
            cursor.close();

            recyclerView_clientes.setAdapter(adaptador_cliente);

        }catch (Exception ex){
            Toast.makeText(vista.getContext(),"Error al bucar el cliente",Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Dialog of actions for one client; id_cliente and cliente are passed on unchanged to the
     * chosen screen.
     */
    private void opciones_items(final String cliente, final String id_cliente){

        final CharSequence[] opciones ={"Nuevo Prestamo","Abonar","Listado Abonos","Cancelar"};
        AlertDialog.Builder dialogo = new AlertDialog.Builder(vista.getContext());

        dialogo.setTitle("Opciones: "+cliente);

        dialogo.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The switch compares label text, so each case string must stay identical to its
                // entry in opciones.
                switch (opciones[i].toString()){

                    case "Nuevo Prestamo":

                        Fragment frg_prestamo = new prestamos();
                        Bundle datos = new Bundle();
                        datos.putString("id_cliente",id_cliente);
                        datos.putString("cliente",cliente);
                        // The prestamos fragment gets the client through its arguments under
                        // id_cliente and cliente.
                        frg_prestamo.setArguments(datos);

                        FragmentTransaction frg = getFragmentManager().beginTransaction();

                        frg.replace(R.id.nav_host_fragment,frg_prestamo);
                        frg.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        frg.addToBackStack(null);
                        frg.commit();


                        break;

                    case "Listado Abonos":

                        // vista_abonos is sent only cliente and id_cliente here, with no prestamo
                        // extra, unlike the adapters that open it.
                        Intent abonos = new Intent(vista.getContext(),vista_abonos.class);

                        abonos.putExtra("cliente",cliente);
                        abonos.putExtra("id_cliente", id_cliente);

                        startActivity(abonos);

                        break;

                    case "Cancelar":
                        dialogInterface.dismiss();

                        break;
                }
            }
        });

        dialogo.show();



    }

    /**
     * Host callback; onButtonPressed calls it only when mListener is non-null.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
