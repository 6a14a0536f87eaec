/*
 * Shows one row per vista_clientesVO for the client directory and wires each row's three icons.
 * Binding fills the holder's text views, and the handlers later read name, id and phone back from
 * those views. The call icon opens the dialer, the loan icon opens contenedor_nuevo_prestamo with
 * the name and id, and the payment icon opens vista_abonos with a loan id of "0". Taps on the
 * whole row are passed on to the listener stored by setonclicklistener.
 */
package com.talbefen.talbefen.vista_clientes_folder;

import android.content.Context;
import android.content.Intent;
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
import com.talbefen.talbefen.nuevo_prestamos.contenedor_nuevo_prestamo;

import java.util.ArrayList;

public class ad_vista_clientes extends RecyclerView.Adapter<ad_vista_clientes.viewholdercliente> implements View.OnClickListener {

    /**
     * Same list object that the fragment clears and refills while searching; the constructor only
     * stores the reference.
     */
    ArrayList<vista_clientesVO> clientes;
    Context ctx;

    public ad_vista_clientes(ArrayList<vista_clientesVO> clientes_vo,Context context){

        clientes = clientes_vo;
        ctx = context;

    }

    @NonNull
    @Override
    public viewholdercliente onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_vista_clientes,null,false);

        // All rows share the adapter as click listener; see onClick at the end.
        v.setOnClickListener(this);

        return new viewholdercliente(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final viewholdercliente holder, int position) {

        holder.nombre.setText(clientes.get(position).getNombre());
        // The visible id text is what the loan and payment handlers send on, so it must hold the
        // client id.
        holder.id.setText(clientes.get(position).getId_cliente());
        holder.direccion.setText(clientes.get(position).getDireccion());
        holder.negocio.setText(clientes.get(position).getNegocio());
        holder.telefono.setText(clientes.get(position).getTelefono());
        holder.barrio.setText(clientes.get(position).getBarrio());

        //Evento para llamar clientes
        holder.llamar_cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compares the clicked view's id with this holder's call icon; the listener is
                // attached only to that icon.
                if (view.getId() == holder.llamar_cliente.getId()){
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+holder.telefono.getText().toString()));

                    ctx.startActivities(new Intent[]{intent});

                }

            }
        });

        //Evento para add nuevo prestamo
        holder.add_prestamo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.getId() == holder.add_prestamo.getId()){


                    Intent prestamos_add = new Intent(ctx.getApplicationContext(), contenedor_nuevo_prestamo.class);
                    prestamos_add.putExtra("cliente",holder.nombre.getText().toString());
                    // The new-loan screen receives the client id under key "id", while
                    // vista_abonos below expects "id_cliente".
                    prestamos_add.putExtra("id",holder.id.getText().toString());

                    ctx.startActivities(new Intent[]{prestamos_add});


                }


            }
        });


        //Evento add abonos
        holder.add_abonos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                 Intent abono = new Intent(ctx.getApplicationContext(), vista_abonos.class);

                abono.putExtra("cliente",holder.nombre.getText().toString());
                abono.putExtra("id_cliente", holder.id.getText().toString());
                // "0" is sent as the loan id here, whereas the route adapter passes the row's real
                // loan id.
                abono.putExtra("prestamo","0");
                ctx.startActivities(new Intent[]{abono});


            }
        });







    }

    @Override
    public int getItemCount() {
        return clientes.size();
    }







    /**
     * Looks up each row view once at creation, so binding only sets text and listeners.
     */
    public class viewholdercliente extends RecyclerView.ViewHolder {

        TextView id,nombre,direccion,negocio,telefono,barrio;
        ImageView llamar_cliente,add_prestamo,add_abonos;

        public viewholdercliente(@NonNull View itemView) {
            super(itemView);

            id = itemView.findViewById(R.id.txt_cod_cliente);
            nombre = itemView.findViewById(R.id.txt_nombre);
            direccion = itemView.findViewById(R.id.txt_dir);
            negocio = itemView.findViewById(R.id.txt_negocio);
            telefono = itemView.findViewById(R.id.txt_telefono);
            barrio = itemView.findViewById(R.id.txt_barrio);
            llamar_cliente = itemView.findViewById(R.id.btn_llamar_cliente);
            add_prestamo = itemView.findViewById(R.id.btn_add_prest_client);
            add_abonos = itemView.findViewById(R.id.btn_add_abonado_client);





        }
    }

    private View.OnClickListener click;

    public void setonclicklistener(View.OnClickListener onclicklistener){
        this.click = onclicklistener;
    }


    @Override
    public void onClick(View v) {

        // Row taps are dropped until a listener has been set.
        if (click!=null){

            click.onClick(v);

        }

    }


}
