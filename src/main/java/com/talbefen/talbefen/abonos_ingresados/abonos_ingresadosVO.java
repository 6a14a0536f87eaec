/*
 * Holds one payment stored on the phone: the constructor takes client, amount, note, payment id
 * and loan id as strings, and the getters return them as given, with no conversion or checks.
 */
package com.talbefen.talbefen.abonos_ingresados;

/**
 * One payment stored on the phone, with the ids its ticket is printed by.
 */
public class abonos_ingresadosVO {
    /**
     * All five values stay as strings, so an amount keeps the exact text it was stored with;
     * nothing can change them after construction.
     */
    private String cliente, monto, nota, id_abono, id_prestamo;

    public abonos_ingresadosVO(String cliente, String monto, String nota, String id_abono, String id_prestamo) {
        this.cliente = cliente;
        this.monto = monto;
        this.nota = nota;
        this.id_abono = id_abono;
        this.id_prestamo = id_prestamo;
    }

    public String getCliente() {
        return cliente;
    }

    public String getMonto() {
        return monto;
    }

    public String getNota() {
        return nota;
    }

    public String getId_abono() {
        return id_abono;
    }

    public String getId_prestamo() {
        return id_prestamo;
    }
}
