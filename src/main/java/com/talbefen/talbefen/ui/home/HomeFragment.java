/*
 * Home screen that lists the pending route clients. After a fixed three-second delay it reads
 * every row of the local pendientes table into the list shared with adaptador_ruta, and only then
 * attaches the adapter. The RecyclerView therefore stays empty until the load runs. A failed load
 * is reported through an alert dialog instead.
 */
package com.talbefen.talbefen.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.R;
import com.talbefen.talbefen.funciones;
import com.talbefen.talbefen.rutas.adaptador_ruta;
import com.talbefen.talbefen.rutas.clientesVO;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    adaptador_ruta adapter_ruta;
    View vista;
    RecyclerView listado_cliente;
    ArrayList<clientesVO> rutas;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        vista = inflater.inflate(R.layout.fragment_home, container, false);

        rutas = new ArrayList<>();

        listado_cliente = vista.findViewById(R.id.rc_abonos_dia);
        listado_cliente.setLayoutManager(new LinearLayoutManager(vista.getContext()));
        // The adapter wraps the still-empty rutas list; listado_abonos_dia fills that same list
        // later.
        adapter_ruta = new adaptador_ruta(rutas,vista.getContext());

        // Handler() binds to the calling thread's looper, so the load runs on the UI thread 3000
        // ms after the view is created.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listado_abonos_dia();
            }
        },3000);




        return vista;
    }


    private void Modal_Aviso(String texto){
        AlertDialog.Builder dialogo =new AlertDialog.Builder(vista.getContext());
        dialogo.setTitle("Aviso!");
        dialogo.setMessage(texto);
        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialogo.show();


    }



    private void listado_abonos_dia(){
        try{

            funciones fu = new funciones();
            String consulta = "select * from pendientes";
            Cursor cursor = fu.Cursor_sqlite(vista.getContext(),consulta);

            // Column positions: 0 loan, 1 client, 2 address, 3 business, 4 phone. The clientesVO
            // constructor takes them in the order client, address, phone, business, loan.
            while (cursor.moveToNext()){
                String cliente = cursor.getString(1);
                String telefono = cursor.getString(4);
                String direccion = cursor.getString(2);
                String negocio = cursor.getString(3);
                String prestamo = cursor.getString(0);
                rutas.add(new clientesVO(cliente,direccion, telefono,negocio, prestamo));
            }
            cursor.close();

            // Attaching after the loop lets the adapter read the complete list in one pass without
            // change notifications.
            listado_cliente.setAdapter(adapter_ruta);

        }catch (Exception ex){
            Modal_Aviso("No se logro crear la vista de rutas");


        }
    }

}
