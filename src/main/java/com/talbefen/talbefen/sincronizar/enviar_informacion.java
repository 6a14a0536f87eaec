/*
 * Reads the logged-in user's route and id from the local us_login table through bd_sqlite, and
 * each helper opens and closes its own connection. Both return "" when the query throws.
 */
package com.talbefen.talbefen.sincronizar;

import android.content.Context;
import android.database.Cursor;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.talbefen.talbefen.bd_sqlite;

public class enviar_informacion {

    StringRequest stringRequest;
    RequestQueue requestQueue;

    private String id_ruta_us(Context ctx){
        try{
            bd_sqlite cn = new bd_sqlite(ctx);
            cn.Abrir();
            String id_ruta ="";
            Cursor c = cn.db.rawQuery("select Ruta from us_login",null);
            // The loop keeps overwriting, so the last row's value wins; an empty table leaves "".
            while (c.moveToNext()){
                id_ruta =c.getString(0);
            }
            cn.Cerrar();

            return id_ruta;

        }catch (Exception ex){
            return "";
        }
    }


    private String id_us(Context ctx){
        try{
            String id_cliente="";
            bd_sqlite cn = new bd_sqlite(ctx);
            cn.Abrir();

            Cursor c = cn.db.rawQuery("select Id from us_login",null);
            while (c.moveToNext()){
                id_cliente = c.getString(0);
            }
            cn.Cerrar();

            return id_cliente;
        }catch (Exception ex){
            return "";
        }
    }
}
