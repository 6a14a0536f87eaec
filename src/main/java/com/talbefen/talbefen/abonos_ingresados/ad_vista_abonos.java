/*
 * Shows the list of entered payments as cards and, when a card's print button is tapped, produces
 * a ticket PDF for that payment and opens it in a PDF viewer. Each row carries the payment and
 * loan ids, and the print click passes them to consultar_dato_impresion. If a PDF named after the
 * payment id is already on external storage, it is opened straight away. Otherwise a POST asks the
 * server for the ticket's field/value lines, and iText writes them with the logged-in user's name
 * from local SQLite before the viewer is launched. The progress dialog and request queue are
 * shared with the owning fragment.
 */
package com.talbefen.talbefen.abonos_ingresados;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.talbefen.talbefen.R;
import com.talbefen.talbefen.bd_sqlite;
import com.talbefen.talbefen.funciones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ad_vista_abonos extends RecyclerView.Adapter<ad_vista_abonos.ViewHolder>
{
    /**
     * Backing list owned by the fragment; the fragment clears and refills it, so the adapter
     * always shows its current contents.
     */
    ArrayList<abonos_ingresadosVO> array_abonos;
    Context ctx;
    ProgressDialog progressDialog;
    /**
     * Reassigned on every ticket request that has to go to the server.
     */
    StringRequest stringRequest;
    RequestQueue requestQueue;

    public ad_vista_abonos(ArrayList<abonos_ingresadosVO> array_abonos,Context contexto,ProgressDialog progressDialog,StringRequest stringRequest, RequestQueue requestQueue)
    {
      this.array_abonos=array_abonos;
      ctx=contexto;
      this.progressDialog=progressDialog;
      this.stringRequest=stringRequest;
      this.requestQueue=requestQueue;

    }
    @NonNull
    @Override
    public ad_vista_abonos.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_abonos_ingresados,null,false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull ad_vista_abonos.ViewHolder holder, int position) {
        holder.cliente.setText(array_abonos.get(position).getCliente());
        // Monto arrives already formatted by the fragment, with the currency prefix included.
        holder.abono.setText(array_abonos.get(position).getMonto());
        holder.nota.setText(array_abonos.get(position).getNota());
        holder.id_abono.setText(array_abonos.get(position).getId_abono());
        holder.id_prestamo.setText(array_abonos.get(position).getId_prestamo());
        holder.imprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are read from the holder's TextViews at click time, so the values used are
                // those of the row currently bound to this holder.
                consultar_dato_impresion(holder.id_abono.getText().toString(),holder.id_prestamo.getText().toString());
            }
        });

    }



    @Override
    public int getItemCount() {
        return array_abonos.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView cliente,abono,nota,id_abono,id_prestamo;
        CardView imprimir;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

        cliente=itemView.findViewById(R.id.v_ab_cliente);
        abono=itemView.findViewById(R.id.v_ab_monto);
        nota=itemView.findViewById(R.id.v_ab_nota);
        id_abono=itemView.findViewById(R.id.v_ab_id_abono);
        id_prestamo=itemView.findViewById(R.id.v_ab_id_prestamo);
        imprimir=itemView.findViewById(R.id.reimprimir);

        }

    }
    /**
     * Returns the Nombre of the first us_login row, or an empty string when the table is empty or
     * the query throws; the name is printed under the ticket's signature line.
     */
    private String nombre_us(){
        try{
            bd_sqlite bd=new bd_sqlite(ctx);
            String dato="";
            bd.Abrir();
            Cursor c = bd.db.rawQuery("select Nombre from us_login",null);
            if(c.moveToNext()){

                dato=c.getString(0);
            }
            c.close();
            bd.Cerrar();
            return dato;

        }catch(Exception e){

            Toast.makeText(ctx.getApplicationContext(),"Error al recuperar el id del usuario",Toast.LENGTH_SHORT).show();
            return "";
        }
    }
    // iText's setAlignment returns nothing, so this hands the paragraph back aligned
    private Paragraph alinear(Paragraph parrafo, int alineacion){
        parrafo.setAlignment(alineacion);
        return parrafo;
    }
    /**
     * Ticket files are cached by payment id: once a file exists it is reopened as is and never
     * regenerated, even if the server data changes.
     */
    private void consultar_dato_impresion(final String abono,final String id_prestamo){
        funciones fu=new funciones();
        String url=fu.url_servidor+"impresion.php";
        progressDialog.setMessage("Generando ticket");
        progressDialog.show();

        // The path is external storage root plus /talbefen/<abono>.pdf; the same path is built
        // again when writing and when opening.
        File doc = new File(Environment.getExternalStorageDirectory() + File.separator + "/talbefen/" + abono + ".pdf");
        if (!doc.exists())
        {
            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Bodies of two characters or fewer, such as an empty JSON array or object,
                    // count as no data: the dialog is hidden and nothing else happens.
                    if (response.length() > 2) {
                        FileOutputStream salida = null;
                        try {

                            JSONObject json = new JSONObject(response);
                            JSONArray array = json.getJSONArray("Lista");
                            // The page is 140 by 350 points with zero margins on every side, a
                            // narrow receipt-sized page.
                            Rectangle pageSize = new Rectangle(140, 350);
                            Document document = new Document(pageSize, 0, 0, 0, 0);
                            // If the talbefen folder does not exist, FileOutputStream throws and
                            // the catch below shows the failure toast.
                            salida = new FileOutputStream(doc);
                            PdfWriter.getInstance(document, salida);
                            document.open();

                            //agregar información
                            document.addAuthor("Talbefen");
                            document.addCreator("Talbefen");
                            document.addSubject("Talbefen");
                            document.addCreationDate();
                            document.addTitle("Talbefen Abono");

                            //tipo de fuente
                            Font font = FontFactory.getFont(FontFactory.defaultEncoding, 20, Font.BOLD);
                            document.add(alinear(new Paragraph("Talbefen", font), Element.ALIGN_CENTER));
                            Font font_text = FontFactory.getFont(FontFactory.defaultEncoding, 8);
                            document.add(alinear(new Paragraph("Sucursal Chinandega", font_text), Element.ALIGN_CENTER));

                            // Each Lista entry becomes one left-aligned line, for example Campo
                            // "Saldo:" and Valor "500" print as "Saldo: 500".
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject datos = array.getJSONObject(i);
                                String campo = datos.getString("Campo");
                                String valor = datos.getString("Valor");
                                document.add(alinear(new Paragraph(String.format("%s %s", campo, valor), font_text), Element.ALIGN_LEFT));

                            }
                            document.add(alinear(new Paragraph("_________", font), Element.ALIGN_CENTER));
                            // Runs a SQLite query on the main thread inside the response callback;
                            // an empty name still adds an empty centered paragraph.
                            String nombre_usuario = nombre_us();
                            document.add(alinear(new Paragraph(nombre_usuario, font_text), Element.ALIGN_CENTER));
                            document.add(new Paragraph("", font_text));
                            // The document must be closed before the viewer is started, because
                            // closing is what finishes writing the file.
                            document.close();
                            progressDialog.hide();
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/talbefen/" + abono + ".pdf");


                            Intent intent = new Intent(Intent.ACTION_VIEW);


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String app = "com.talbefen.talbefen.fileprovider";
                                // The file is shared through the app's FileProvider authority, and
                                // the read-permission flag lets the external viewer open the
                                // content URI.
                                Uri uri = FileProvider.getUriForFile(
                                        ctx, app, file);
                                intent.setDataAndType(uri, "application/pdf");
                                // NO_HISTORY keeps the viewer activity out of the back stack once
                                // the user leaves it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                            } else {
                                String app = "com.talbefen.talbefen.fileprovider";
                                Uri uri = FileProvider.getUriForFile(
                                        ctx, app, file);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                            }
                            ctx.startActivity(intent);


                        } catch (Exception e) {
                            // A ticket left half written would be reopened as is on the next tap.
                            try {
                                if (salida != null) salida.close();
                            } catch (IOException error_cierre) {
                            }
                            doc.delete();
                            progressDialog.hide();
                            Toast.makeText(ctx, "No se logro generar el ticket", Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        progressDialog.hide();

                    }


                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.hide();
                    Toast.makeText(ctx, "No se logro consultar la informacion del abono para generar el documento de impresion", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Sent as form fields: prest is the loan id and abono is the payment id the
                    // server uses to build the ticket lines.
                    Map<String, String> parametros = new HashMap<>();
                    parametros.put("prest",id_prestamo);
                    parametros.put("abono", abono);

                    return parametros;
                }
            };

            requestQueue.add(stringRequest);

        }else {
            // Cached file branch: no network call, so the dialog shown above is hidden right away.
            progressDialog.hide();
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/talbefen/" + abono + ".pdf");


            Intent intent = new Intent(Intent.ACTION_VIEW);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String app = "com.talbefen.talbefen.fileprovider";
                Uri uri = FileProvider.getUriForFile(
                        ctx, app, file);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            } else {
                String app = "com.talbefen.talbefen.fileprovider";
                Uri uri = FileProvider.getUriForFile(
                        ctx, app, file);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            }

            ctx.startActivity(intent);

        }

    }


}
