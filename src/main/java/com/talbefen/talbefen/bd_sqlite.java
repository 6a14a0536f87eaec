/*
 * Creates and opens the app's local SQLite database, named Talbefen at schema version 1. The first
 * time the file is opened, the SQLiteOpenHelper framework calls onCreate, which builds the tables
 * through tablas. Callers build an instance with a Context, call Abrir to get a writable handle in
 * db, run their SQL, then call Cerrar.
 */
package com.talbefen.talbefen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class bd_sqlite extends SQLiteOpenHelper {
    //Objetos
    Context ctx;
    /**
     * Abrir fills this with a second helper on the same Context, and db is taken from that helper
     * rather than from this one.
     */
    public bd_sqlite cn;
    public SQLiteDatabase db;


    public bd_sqlite(Context context) {
        super(context, "Talbefen", null, 1);
        ctx = context;
    }

    /**
     * Runs the create statements one after another inside one try block, so if one fails, the
     * tables after it are not created and only a toast reports it. Amounts, counts and dates are
     * declared as text, which is why callers parse values such as sums with Float.valueOf.
     */
    public void tablas(SQLiteDatabase db) {
        try {
            String Us_login = "create table 'us_login' ('Id' INTEGER PRIMARY KEY, 'Usuario' text, 'Nombre' text, 'Ruta' text)";
            db.execSQL(Us_login);

            String tabla_clientes = "create table 'clientes_tmp'('Ced' Text PRIMARY KEY, 'Nombre' TEXT, 'Apellido' TEXT ,'Tp_Negocio' TEXT, 'Direc' TEXT, 'Telefono' TEXT, 'Barrio' text, 'Sinc' Integer)";
            db.execSQL(tabla_clientes);

            String tabla_prestamos = "create table 'prestamos'('Id' Integer, 'Cliente' text, 'Tipo' text, 'Monto' text, 'Cuotas' text, 'Valor_Cuota' text,'Interes' text, 'Frecuencia' text, 'Fin' text, 'Visita' text, 'Sync' Integer, 'Fh_Creado' text, 'Nota_Soli' TEXT, 'Estado' Integer, 'Fh_Estado' text)";
            db.execSQL(tabla_prestamos);

            String tabla_abonos = "create table 'pendientes' ('Id' Integer Primary key, 'Cliente' text, 'Direccion' text,'Negocio' Text, 'Telefono' text )";
            db.execSQL(tabla_abonos);

            String fr_pago = "create table 'fr_pago' ('Id'Integer Primary key, 'Frecuencia' text)";
            db.execSQL(fr_pago);

            String tipo_prestamos = "create table 'tp_prestamo' ('Id' Integer primary key, 'Tipo' text)";
            db.execSQL(tipo_prestamos);

            String no_abonado = "create table 'no_abonados' ('Id_Prestamo' Integer primary key, 'Fecha_Visita' text)";
            db.execSQL(no_abonado);

            String abonos = "create table 'abonos'('Abono' Id, 'Fecha' text, 'Monto' text, 'Nota' text, 'Sinc' text, 'Visita' text, 'Prestamo' text, 'Cliente' text)";
            db.execSQL(abonos);

        }   catch (Exception e) {
            Toast.makeText(ctx, "Ocurrio un error al crear los archivos", Toast.LENGTH_SHORT).show();
            }
    }
    /**
     * getWritableDatabase creates the file and triggers onCreate when it does not exist yet, so
     * the first Abrir is also when the tables are built.
     */
    public void Abrir() {
        cn = new bd_sqlite(ctx);
        db = cn.getWritableDatabase();
    }

    /**
     * Closes only db, which Abrir sets, so Abrir must run first or db is still null here.
     */
    public void Cerrar() {
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        tablas(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
