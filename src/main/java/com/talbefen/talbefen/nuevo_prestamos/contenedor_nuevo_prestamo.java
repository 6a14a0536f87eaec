/*
 * Hosts the loan screen. It reads the client id and name from the launching intent, passes them to
 * a new prestamos fragment and places that fragment in the contenedor_pres container. Both menu
 * items simply close the activity.
 */
package com.talbefen.talbefen.nuevo_prestamos;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talbefen.talbefen.R;

public class contenedor_nuevo_prestamo extends AppCompatActivity{

    String id_cliente,cliente;
    @Override
    public void onCreate(final Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contenedor_nuevo_prestamo);
        // Must run before the bundle is filled, or the fragment would get null values; the intent
        // key "id" is passed on as "id_cliente".
        recuperar_datos();
        Fragment prestam=new prestamos();
        FragmentManager frm=getSupportFragmentManager();
        Bundle datos=new Bundle();
        datos.putString("id_cliente",id_cliente);
        datos.putString("cliente",cliente);
        prestam.setArguments(datos);
        frm.beginTransaction().replace(R.id.contenedor_pres,prestam).commit();

    }
    private void recuperar_datos()
    {
        Bundle datos=getIntent().getExtras();
        id_cliente=datos.getString("id");
        cliente=datos.getString("cliente");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_prestamo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Both cancel and exit end the activity without saving; every item, handled here or not,
        // is then passed to the superclass.
        switch (id)
        {
            case R.id.cancelar_prestamo_add:
                finish();
                break;
            case R.id.salir_prestamoa_add:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
