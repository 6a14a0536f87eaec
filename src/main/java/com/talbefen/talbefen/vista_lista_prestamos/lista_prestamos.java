/*
 * Lists loans from the local SQLite table prestamos and resolves each row's client id to a full
 * name from clientes_tmp before handing it to adaptador_vp. The full list loads when the view is
 * created and again on the reload button. Each change to the search text reruns a filtered query
 * on the client name. Both loaders clear and refill the same list the adapter was built with, then
 * attach the adapter so the rows are redrawn. The add button swaps the host container to
 * vista_clientes on the back stack.
 */
package com.talbefen.talbefen.vista_lista_prestamos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.talbefen.talbefen.R;
import com.talbefen.talbefen.funciones;
import com.talbefen.talbefen.vista_clientes_folder.vista_clientes;

import java.util.ArrayList;

public class lista_prestamos extends Fragment implements View.OnClickListener, TextWatcher {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    adaptador_vp adaptador_prestamos;
    ArrayList<lista_prestamosVO> array_prestamos;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    View vista;
    RecyclerView rc_listado_prestamo;
    ImageView add_prestamo,btn_reload_prestamos;
    TextInputEditText txt_buscar_prestamo;
    String url_servidor = "";
    funciones fu = new funciones();

    public lista_prestamos() {
    }

    public static lista_prestamos newInstance(String param1, String param2) {
        lista_prestamos fragment = new lista_prestamos();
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

    StringRequest stringRequest;
    RequestQueue requestQueue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vista=inflater.inflate(R.layout.fragment_lista_prestamos, container, false);
        //cargar el valor de la url del servidor
        url_servidor = fu.url_servidor;
        array_prestamos=new ArrayList<>();
        // The adapter and this fragment share array_prestamos, so loaders only need to change the
        // list and reattach the adapter.
        adaptador_prestamos=new adaptador_vp(array_prestamos);

        add_prestamo=vista.findViewById(R.id.btn_add_prestamo);
        txt_buscar_prestamo=vista.findViewById(R.id.txt_buscar_prestamo);
        btn_reload_prestamos=vista.findViewById(R.id.btn_reload_prestamos);
        requestQueue= Volley.newRequestQueue(vista.getContext());
        //Listado de prestamos
        rc_listado_prestamo=vista.findViewById(R.id.rec_prestamos);
        rc_listado_prestamo.setLayoutManager(new LinearLayoutManager(vista.getContext()));

        // The query is local and synchronous, so the list is filled before the view is returned.
        llenar_rc_prestamos();

        rc_listado_prestamo.setAdapter(adaptador_prestamos);

        add_prestamo.setOnClickListener(this);
        txt_buscar_prestamo.addTextChangedListener(this);
        btn_reload_prestamos.setOnClickListener(this);

        return vista;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Single-button dialog whose button only dismisses it; used to report load and search
     * failures.
     */
    private void Modal_Aviso(String texto) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(vista.getContext());
        dialogo.setTitle("Aviso!");
        dialogo.setMessage(texto);
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.dismiss();
            }
        });
        dialogo.show();
    }

    /**
     * Returns the first matching client's name and surname joined by a space, or an empty string
     * when no row matches.
     */
    private String buscar_cliente(String ced)
    {
        funciones fu = new funciones();
        // sqlEscapeString wraps the id in quotes and doubles inner quotes, e.g. O'Neil becomes
        // 'O''Neil', so it stays a literal.
        String consulta=String.format("select Nombre || ' ' || Apellido  from clientes_tmp where Ced=%s",DatabaseUtils.sqlEscapeString(ced));
        Cursor cursor = fu.Cursor_sqlite(vista.getContext(), consulta);
        String dato="";
        if (cursor.moveToNext())
        {
            dato=cursor.getString(0);
        }
        cursor.close();
        return  dato;
    }

    /**
     * Column positions are fixed: 1 is the client cedula, 3 the amount, 8 the end date, 9 the
     * visit and 13 the status. Changing the prestamos schema shifts these.
     */
    private void llenar_rc_prestamos()
    {
        try {
            array_prestamos.clear();
            // Attaching the adapter again makes the RecyclerView rebuild from the list; rows added
            // below in this same call are picked up at the next layout pass.
            rc_listado_prestamo.setAdapter(adaptador_prestamos);

            funciones fu = new funciones();
            String consulta = "select * from prestamos";
            Cursor cursor = fu.Cursor_sqlite(vista.getContext(), consulta);
            while (cursor.moveToNext())
            {
                // One extra query per loan to turn the stored client id into a display name.
                String cliente=buscar_cliente(cursor.getString(1));
                String monto="C$" +cursor.getString(3);
                String visita=cursor.getString(9);
                String fin=cursor.getString(8);
                String estado=cursor.getString(13);
                array_prestamos.add(new lista_prestamosVO(cliente,monto,visita,fin,estado));
            }
            cursor.close();
        }catch(Exception error)
        {
            // Any failure while reading is reported with its message; rows added before the
            // failure stay in the list.
            Modal_Aviso("No se logro cargar el listado de prestamos: "+error.getMessage());
        }
    }
    private void buscar_prestamo() {
        try {
            array_prestamos.clear();
            // The adapter is detached while the list is rebuilt and attached again only on
            // success, so a failed search leaves the list blank until a reload.
            rc_listado_prestamo.setAdapter(null);

            funciones fu = new funciones();
            // escape single quotes so the search text stays a literal
            String palabras = txt_buscar_prestamo.getText().toString().replace("'", "''");
            // Typing Ana gives like '%Ana%', which matches Ana Lopez and also Mariana Ruiz. An
            // empty box gives '%%', which matches every loan whose client exists in clientes_tmp,
            // while loans without a client row are left out, unlike the full list.
            String consulta = "select p.*from prestamos p, clientes_tmp c where p.Cliente=c.Ced and c.Nombre || ' ' || c.Apellido like '%"+palabras+"%'";
            Cursor cursor = fu.Cursor_sqlite(vista.getContext(), consulta);
            while (cursor.moveToNext())
            {
                // Only p.* is selected, so the column positions match the full list and column 1
                // is still the loan's client id.
                String cliente=buscar_cliente(cursor.getString(1));
                String monto="C$" +cursor.getString(3);
                String visita=cursor.getString(9);
                String fin=cursor.getString(8);
                String estado=cursor.getString(13);
                array_prestamos.add(new lista_prestamosVO(cliente,monto,visita,fin,estado));
            }
            cursor.close();

            rc_listado_prestamo.setAdapter(adaptador_prestamos);
        } catch (Exception e) {
            Modal_Aviso("Se genero un error al buscar el prestamo");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by comparing the view's identity with the stored buttons.
        if (v==add_prestamo)
        {
            FragmentTransaction frg=getFragmentManager().beginTransaction();
            frg.replace(R.id.nav_host_fragment, new vista_clientes() );
            frg.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // With the back stack entry, going back recreates this fragment's view, and
            // onCreateView then reloads the list.
            frg.addToBackStack(null);
            frg.commit();
        }
        else if (v==btn_reload_prestamos)
        {
            llenar_rc_prestamos();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Runs on every inserted or deleted character, so each keystroke queries the database
          // and rebuilds the list; the other two watcher callbacks do nothing.
          buscar_prestamo();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
