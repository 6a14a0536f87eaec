/*
 * Shows one route row per clientesVO in a RecyclerView and turns the row icons into navigation.
 * Binding copies name, address, phone, business and loan id into the holder's views, and both
 * click handlers later read their data back from those views rather than from the list. The call
 * icon opens the dialer for the shown phone. The pay icon first resolves the client's Ced from
 * clientes_tmp by full name, then opens vista_abonos. Taps on a whole row go to the adapter itself
 * and are passed on to whatever listener setonclicklistener stored.
 */
package com.talbefen.talbefen.rutas;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.R;
import com.talbefen.talbefen.abonos.vista_abonos;
import com.talbefen.talbefen.funciones;

import java.util.ArrayList;

public class adaptador_ruta extends RecyclerView.Adapter<adaptador_ruta.viewholderruta> implements View.OnClickListener {

    /**
     * Kept by reference, so rows the caller adds to this same list after construction are what
     * getItemCount and binding see.
     */
    ArrayList<clientesVO> clientes;
    Context context;

    public adaptador_ruta(ArrayList<clientesVO> clientes, Context ctx){
        this.clientes = clientes;
        this.context = ctx;
    }

    @NonNull
    @Override
    public viewholderruta onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_rutas,null,false);

        // Every row shares the adapter as its click listener; onClick below passes the tap on to
        // the external listener.
        v.setOnClickListener(this);
        return new adaptador_ruta.viewholderruta(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final viewholderruta holder, int position) {
        holder.cliente.setText(clientes.get(position).getCliente());
        holder.direccion.setText(clientes.get(position).getDireccion());
        holder.telefono.setText(clientes.get(position).getTelefono());
        holder.negocio.setText(clientes.get(position).getNegocio());
        // The loan id goes into a view that the holder hides, only so the pay handler can read it
        // back.
        holder.txt_id_prestamo_ruta.setText(clientes.get(position).getPrestamo());

        holder.llamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills the dialer with the number taken from the bound phone
                // view; the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+holder.telefono.getText().toString()));

                context.startActivities(new Intent[]{intent});


            }
        });


        // The client id is not kept in clientesVO, so it is looked up again by the whole name when
        // the payment button is pressed.
        holder.abonar_ruta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Traer el id del cliente a abonar
                String consulta = "select Ced from clientes_tmp where Nombre || ' ' || Apellido like '"+ holder.cliente.getText().toString().replace("'", "''")+"'";

                funciones fu = new funciones();
                Cursor cursor = fu.Cursor_sqlite(context,consulta);
                String id_cliente ="";
                // With no match, id_cliente stays "" and the payment screen opens anyway with an
                // empty id.
                if (cursor.moveToNext()){
                    id_cliente = cursor.getString(0);
                }
                cursor.close();


                Intent abono = new Intent(context.getApplicationContext(), vista_abonos.class);

                abono.putExtra("cliente",holder.cliente.getText().toString());
                abono.putExtra("id_cliente", id_cliente);
                abono.putExtra("prestamo", holder.txt_id_prestamo_ruta.getText().toString());
                context.startActivities(new Intent[]{abono});



            }
        });


    }

    @Override
    public int getItemCount() {
        return clientes.size();
    }





    private View.OnClickListener click;

    public void setonclicklistener(View.OnClickListener onclicklistener){
        this.click = onclicklistener;
    }


    @Override
    public void onClick(View v) {

        // Null until setonclicklistener is called; until then row taps do nothing.
        if (click!=null){

            click.onClick(v);

        }

    }




    public class viewholderruta extends RecyclerView.ViewHolder {

        TextView cliente,direccion,negocio,telefono,txt_id_prestamo_ruta,lbl_id_pres;
        ImageView llamar, abonar_ruta;

        public viewholderruta(@NonNull View itemView) {
            super(itemView);

            cliente= itemView.findViewById(R.id.txt_ruta_cliente);
            direccion = itemView.findViewById(R.id.txt_ruta_direccion);
            negocio = itemView.findViewById(R.id.txt_ruta_tp_negocio);
            telefono = itemView.findViewById(R.id.txt_ruta_telefono);
            llamar = itemView.findViewById(R.id.img_ruta_llamar);
            txt_id_prestamo_ruta = itemView.findViewById(R.id.txt_id_prestamo_ruta);
            lbl_id_pres = itemView.findViewById(R.id.lbl_id_pres);


            abonar_ruta = itemView.findViewById(R.id.abonar_ruta);

            //ocultar el id del prestamo
            txt_id_prestamo_ruta.setVisibility(View.GONE);
            lbl_id_pres.setVisibility(View.GONE);


        }
    }

}
