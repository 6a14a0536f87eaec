/*
 * Shows each loan as a card in a RecyclerView, reading the client, amount, end date, visit and
 * status from a list of lista_prestamosVO. The list is held by reference, so the fragment that
 * passed it in can clear and refill it and the next bind sees the new contents. Each bind sets the
 * card and text colors from the status, and the ViewHolder keeps the layout's own colors so they
 * can be restored.
 */
package com.talbefen.talbefen.vista_lista_prestamos;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.R;

import java.util.ArrayList;

public class adaptador_vp extends RecyclerView.Adapter<adaptador_vp.ViewHolder> {

    /**
     * Same list object the fragment owns; the constructor stores the reference, so later edits to
     * it change what getItemCount and onBindViewHolder see.
     */
    ArrayList<lista_prestamosVO> array_prestamos;

    public adaptador_vp(ArrayList<lista_prestamosVO> datos) {
        this.array_prestamos=datos;
    }

    @Override
    public  ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        View vista= LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_listado_prestamos,null,false);
        return new ViewHolder(vista);
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position) {
       holder.cliente.setText(array_prestamos.get(position).getCliente());
       holder.prestado.setText(array_prestamos.get(position).getMonto());
       // The amount is shown as given, since the fragment already prefixes the currency; only the
       // end date and visit get a label here.
       holder.fin.setText("Fin: "+array_prestamos.get(position).getFin());
       holder.visita.setText("Visita: "+array_prestamos.get(position).getVisita());
        // Only the exact string "0" counts as pending; any other status, including an empty one,
        // is shown as approved.
        if (array_prestamos.get(position).getEstado().equals("0"))
        {
            // The pending branch sets the colors and the approved one puts back those the row
            // was built with, as a recycled holder may have shown a pending loan.
            holder.tarjeta.setCardBackgroundColor(Color.parseColor("#ff7043"));
            holder.cliente.setTextColor(Color.WHITE);
            holder.prestado.setTextColor(Color.WHITE);
            holder.fin.setTextColor(Color.WHITE);
            holder.visita.setTextColor(Color.WHITE);
            holder.estado.setText("Pendiente Aprobacion");
            holder.estado.setTextColor(Color.WHITE);
        }
        else
        {
            holder.estado.setText("Aprobado");
            holder.tarjeta.setCardBackgroundColor(holder.fondo);
            holder.cliente.setTextColor(holder.color_texto);
            holder.prestado.setTextColor(holder.color_texto);
            holder.fin.setTextColor(holder.color_texto);
            holder.visita.setTextColor(holder.color_texto);
            holder.estado.setTextColor(holder.color_texto);
        }
    }

    @Override
    public int getItemCount() {
      // Read at each layout, so it follows whatever the fragment has put in the shared list by
      // then.
      return array_prestamos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView cliente,prestado,fin,visita,estado;
        CardView tarjeta;
        ColorStateList fondo,color_texto;
        public ViewHolder( View itemView) {
            super(itemView);
            cliente=itemView.findViewById(R.id.txt_cliente_prest);
            prestado=itemView.findViewById(R.id.txt_monto_prestado);
            fin=itemView.findViewById(R.id.txt_fin_prestamo);
            visita=itemView.findViewById(R.id.txt_visita);
            tarjeta=itemView.findViewById(R.id.tarjeta_ls_prestamos);
            estado=itemView.findViewById(R.id.txt_estado_prestamo);
            // Both colors are read once, in the constructor, before any bind has changed them, so
            // they hold the values from recycler_listado_prestamos.
            fondo=tarjeta.getCardBackgroundColor();
            // The text color comes from the client field alone and is reused for all five labels
            // when a row is restored.
            color_texto=cliente.getTextColors();
        }
    }
}
