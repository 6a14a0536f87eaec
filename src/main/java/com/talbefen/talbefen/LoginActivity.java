/*
 * Runs the login screen. On start it asks for phone-state and storage permissions, reads the
 * device id, and jumps straight to MainActivity if the local SQLite table us_login already holds a
 * row. Otherwise the login button posts the user, password, device id and a timestamp to the
 * server's login.php through Volley. An "Ok" reply stores the returned user locally and opens
 * MainActivity with the user's name, and any other reply is shown in a dialog. The request code
 * 100 ties permisos and Cargar_Modal_Permiso to onRequestPermissionsResult.
 */
package com.talbefen.talbefen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Created once in onCreate and reused for every login post, so repeated taps queue separate
     * requests.
     */
    RequestQueue request;
    StringRequest stringRequest;
    /**
     * Shown when a request starts and hidden in both the success and error listeners, so a reply
     * of either kind clears the spinner.
     */
    ProgressDialog progreso;
    TextView imei;
    /**
     * Starts empty and stays empty while READ_PHONE_STATE is not granted, and getParams then sends
     * that empty value as the device id.
     */
    String imei_cod="";
    TelecomManager manager;
    /**
     * Base address taken from funciones, with "login.php" appended per request.
     */
    String url_servidor;
    //Controles
    Button ingresar;
    TextInputEditText usuario;
    TextInputEditText clave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        imei=findViewById(R.id.txt_imei_telef);
        ingresar=findViewById(R.id.btn_ingresar);
        usuario=findViewById(R.id.usuario);
        clave=findViewById(R.id.clave);
        request= Volley.newRequestQueue(this);
        progreso=new ProgressDialog(this);
        progreso.setTitle("Cargando");
        progreso.setMessage("Esperando respuestal del servidor");
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        funciones fu=new funciones();
        url_servidor=fu.url_servidor;

        // When the permission request is still pending, only the click listener is attached here,
        // so the device id and the stored-session check wait.
        if(permisos()){

            imei_ver();
            validar_login_local();
        }
        ingresar.setOnClickListener(this);

    }
    private void imei_ver(){
        TelephonyManager telef = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns before reading the id when the permission is missing, leaving imei_cod and the
        // label unchanged.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        imei_cod=telef.getDeviceId();
        imei.setText("IMEI: "+imei_cod);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode==100){
            // Needs exactly two results, both granted. A denial, or an empty array from a
            // cancelled request, closes the activity.
            if(grantResults.length==2 && grantResults[0]==PackageManager.PERMISSION_GRANTED &&
                    grantResults[1]==PackageManager.PERMISSION_GRANTED ){
                // Only the device id is read after the grant. The stored-session check from
                // onCreate does not run again on this path.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    imei_ver();
                }

            }else{
                finish();
            }
        }
    }
    /**
     * Returns true when both permissions are already granted, or below Android
     * M, where runtime permissions do not apply. When it returns false, a request is in progress,
     * and imei_ver and validar_login_local do not run in onCreate.
     */
    private boolean permisos(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        if((checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) &&
        (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        // If the user has denied either permission before, an explanatory dialog is shown first,
        // and its button repeats the same request.
        if((shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) || 
        (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))){
            Cargar_Modal_Permiso();
        }else{
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
        }
           return false;

    }
    private void Cargar_Modal_Permiso(){
        AlertDialog.Builder dialogo=new AlertDialog.Builder(this);
        dialogo.setTitle("Solicitud de permisos");
        dialogo.setMessage("Debe aceptar los permiso solicitado de lo contrario no podra usar la app");
        dialogo.setPositiveButton("Aceptar",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface interfazDialogo, int idBoton) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
            }
        });
        dialogo.show();
    }
    private void Modal_Aviso(String texto){
        AlertDialog.Builder dialogo=new AlertDialog.Builder(this);
        dialogo.setTitle("Aviso!");
        dialogo.setMessage(texto);
        dialogo.setPositiveButton("Aceptar",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface interfazDialogo, int idBoton) {
            interfazDialogo.dismiss();
            }
        });
        dialogo.show();
    }
    private void validar_login_local(){
        try{
            bd_sqlite bd=new bd_sqlite(this);
            bd.Abrir();
            Cursor c=bd.db.rawQuery("select * from us_login",null);
            // Any row counts as an active session, and only the first is read. Column 2 is the
            // name because Insertar_usuarios writes id, usuario, nombre and ruta in that order.
            if(c.moveToNext()){
                bd.Cerrar();
                Intent sig=new Intent(this,MainActivity.class);
                sig.putExtra("nombre",c.getString(2));
                startActivity(sig);
                finish();

            }

            // finish does not end this method, so execution continues here on both paths and the
            // cursor is closed either way.
            c.close();
            bd.Cerrar();

        }catch(Exception e){
            // Any failure, such as a missing table or a failed open, ends in this one generic
            // dialog.
            Modal_Aviso("Error al consultar las tablas locales");
        }
    }
    private void Insertar_usuarios(String usuario,String nombre,String id,String ruta){

        try{
            bd_sqlite bd=new bd_sqlite(this);
            bd.Abrir();
            // Values are bound by position in the column order id, usuario, nombre, ruta. Under
            // SQLite's insert or replace, a row that clashes on a unique key is replaced instead
            // of failing.
            bd.db.execSQL("insert or replace into us_login values (?,?,?,?)",new Object[]{id,usuario,nombre,ruta});
            bd.Cerrar();

        }catch(Exception e){
            // A failure here only shows a dialog; the caller still goes on to open MainActivity.
            Modal_Aviso("Error al crear la session");

        }

    }
    private void consulta_login(){
        progreso.show();
        String url = url_servidor+"login.php";
        stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    progreso.hide();
                    // The reply must have the form {"Res":[{"Resultado":...}]}, and only the first
                    // array element is read. A JSONException is logged and shown, and the spinner
                    // is already hidden by then.
                    JSONObject jsonObject=new JSONObject(response);
                    JSONArray resultArray=jsonObject.getJSONArray("Res");
                    JSONObject datos=resultArray.getJSONObject(0);
                    // Only the exact string "Ok" counts as success. Any other Resultado is treated
                    // as the server's own message and shown as it is.
                    if(datos.getString("Resultado").equals("Ok")){
                        String name=datos.getString("Nombre");
                        String id_us=datos.getString("Id");
                        String ruta=datos.getString("Ruta");
                        // The user name is read from the field when the reply arrives, not when
                        // the request was sent.
                        Insertar_usuarios(usuario.getText().toString(),name,id_us,ruta);
                        Intent sig=new Intent(LoginActivity.this,MainActivity.class);
                        sig.putExtra("nombre",name);
                        startActivity(sig);
                        finish();

                    }else{
                        Modal_Aviso(datos.getString("Resultado"));
                    }

                }catch (JSONException e){

                    e.printStackTrace();
                    Modal_Aviso("No se logro interpretar la respuesta del servidor");
                }

            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage may be null, and Java string concatenation then appends the text
                // "null".
                Toast.makeText(LoginActivity.this, "Error: No se logro conectar con el servidor"+error.getMessage(), Toast.LENGTH_LONG).show();
                progreso.hide();
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                    // Volley calls this while building the POST body, so the field values are read
                    // at send time and sent form-encoded.
                    Map<String,String> parametros=new HashMap<>();
                    parametros.put("us",usuario.getText().toString());
                    parametros.put("clave",clave.getText().toString());
                    parametros.put("imei",imei_cod);
                    parametros.put("fh",Fecha_Sistema());

                    return parametros;

            }
        };

        request.add(stringRequest);
    }

    @Override
    public void onClick(View v) {
    // Compares by reference, so only the login button starts a request.
    if(v==ingresar){
        consulta_login();
    }
    }
    public String Fecha_Sistema(){
        // Builds a 19-character stamp on a 24-hour clock. SimpleDateFormat uses the device's
        // default time zone and locale.
        DateFormat formato=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formato.format(new Date());
    }
}
