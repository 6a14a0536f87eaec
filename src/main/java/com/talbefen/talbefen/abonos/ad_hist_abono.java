/*
 * Adapts a list of hist_abonosVO records to RecyclerView rows that show each payment's date,
 * amount and note. The adapter keeps the list given to its constructor, so later changes to that
 * list appear only after the usual notify calls. Each row is inflated from
 * recycler_historial_abonos, and ViewHolder looks up its TextViews once so that binding only sets
 * text.
 */
package com.talbefen.talbefen.abonos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbefen.talbefen.R;

import java.util.ArrayList;

// clase que sirve de adaptador para generar un listado de elementos dinámicos
public class ad_hist_abono extends RecyclerView.Adapter<ad_hist_abono.ViewHolder> {

    // ArrayList de tipo hist_abonosVO
    ArrayList<hist_abonosVO> abonos_array;

    // constructor para llenar el objeto array
    public ad_hist_abono(ArrayList<hist_abonosVO> abonos_array)
    {
        // Stores the caller's list reference rather than a copy.
        this.abonos_array = abonos_array;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_* attributes on the row's root element are ignored and
        // RecyclerView supplies default layout params.
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_historial_abonos, null, false);
        return new ViewHolder(vista);
    }




    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // recuperar la informacion de la clase
        holder.fecha.setText(abonos_array.get(position).getFecha());
        holder.monto.setText(abonos_array.get(position).getMonto());
        holder.nota.setText(abonos_array.get(position).getNota());
    }



    @Override
    public int getItemCount()
    {
        // The row count follows the list's size at the moment RecyclerView asks.
        return abonos_array.size();
    }





    // clase asociada a cada item del recycler
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        // variables que asociaran los objetos a mostrar
        TextView fecha, monto, mora, nota;


        public ViewHolder(View itemView)
        {
            super(itemView);
            fecha = itemView.findViewById(R.id.txt_fh_abono_hist);
            monto = itemView.findViewById(R.id.txt_monto_abono_hist);
            nota = itemView.findViewById(R.id.txt_nota_abono_hist);

        }
    }

}
