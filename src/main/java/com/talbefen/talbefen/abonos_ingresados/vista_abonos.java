/*
 * Fragment that lists the payments stored in the local SQLite abonos table and filters them by
 * client name as the user types. Rows are read into a shared list that the ad_vista_abonos adapter
 * displays; every change to the search box clears that list and runs a LIKE query again. The add
 * button replaces the current screen with the client list, kept on the back stack.
 */
package com.talbefen.talbefen.abonos_ingresados;

import android.app.ProgressDialog;
import android.database.Cursor;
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

public class vista_abonos extends Fragment implements TextWatcher, View.OnClickListener {
    View vista;
    StringRequest stringRequest;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    RecyclerView abonos;
    /**
     * Created anew in each onCreateView and handed to the adapter, so the adapter and the queries
     * always share this one list.
     */
    ArrayList<abonos_ingresadosVO> arrayabonos;
    ad_vista_abonos adaptar_abonos;
    TextInputEditText txt_buscar;
    ImageView add_abono;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vista = inflater.inflate(R.layout.fragment_vista_abonos, container, false);

        arrayabonos=new ArrayList<>();
        abonos=vista.findViewById(R.id.rc_vista_abonos);
        abonos.setLayoutManager(new LinearLayoutManager(vista.getContext()));

        txt_buscar=vista.findViewById(R.id.btn_buscar_ruta);
        add_abono=vista.findViewById(R.id.btn_add_abono);
        progressDialog=new ProgressDialog(vista.getContext());
        // Not cancelable, so it stays up until the adapter hides it after the ticket is opened or
        // a request fails.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Cargando...");
        progressDialog.setMessage("Generando Ticket");
        requestQueue= Volley.newRequestQueue(vista.getContext());

        // stringRequest is still null at this point; the adapter creates its own request for each
        // ticket it fetches.
        adaptar_abonos=new ad_vista_abonos(arrayabonos,vista.getContext(),progressDialog,stringRequest,requestQueue);
        txt_buscar.addTextChangedListener(this);
        add_abono.setOnClickListener(this);

        vista_abonos();

        return vista;

    }
    /**
     * Fills the list with every abonos row and no filter; it appends without clearing, so it
     * relies on the list being new from onCreateView.
     */
    public void vista_abonos(){
        funciones fu=new funciones();
        String consulta="select * from abonos";
        Cursor cursor=fu.Cursor_sqlite(vista.getContext(),consulta);
        while(cursor.moveToNext()){
            String id_abono=cursor.getString(0);
            // Column order used here: 0 payment id, 2 amount, 3 note, 6 loan id, 7 client; the
            // amount gets the C$ prefix before display.
            String abono="C$"+cursor.getString(2);
            String nota=cursor.getString(3);
            String cliente=cursor.getString(7);
            String prestamo=cursor.getString(6);

            arrayabonos.add(new abonos_ingresadosVO(cliente,abono,nota,id_abono,prestamo));
        }
        cursor.close();
        abonos.setAdapter(adaptar_abonos);

    }
    public void buscar(){
        funciones fu=new funciones();
        // comillas simples duplicadas para que el texto quede dentro del literal SQL
        String texto=txt_buscar.getText().toString().replace("'","''");
        // An empty search box gives LIKE '%%', which matches every row with a non-null Cliente, so
        // clearing the text shows the full list again.
        String consulta="select * from abonos where Cliente like '%"+texto+"%'";
        Cursor cursor=fu.Cursor_sqlite(vista.getContext(),consulta);
        arrayabonos.clear();
        while(cursor.moveToNext()) {
            String id_abono=cursor.getString(0);
            String abono="C$"+cursor.getString(2);
            String nota=cursor.getString(3);
            String cliente=cursor.getString(7);
            String prestamo=cursor.getString(6);

            arrayabonos.add(new abonos_ingresadosVO(cliente,abono,nota,id_abono,prestamo));
        }
        cursor.close();
        // Setting the same adapter again makes the RecyclerView rebind all rows from the refilled
        // list.
        abonos.setAdapter(adaptar_abonos);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs the query on every keystroke; beforeTextChanged and afterTextChanged do nothing.
        buscar();

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        if(v==add_abono){
            FragmentTransaction frg=getFragmentManager().beginTransaction();
            frg.replace(R.id.nav_host_fragment,new vista_clientes());
            frg.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added to the back stack so Back returns from the client list to this payment list.
            frg.addToBackStack(null);
            frg.commit();
        }
    }
}
