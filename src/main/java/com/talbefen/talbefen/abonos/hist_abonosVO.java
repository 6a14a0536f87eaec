package com.talbefen.talbefen.abonos;

/**
 * One payment of a loan's history, as the server lists it.
 */
public class hist_abonosVO {
    private String fecha, monto, nota;

    public hist_abonosVO(String fecha, String monto, String nota) {
        this.fecha = fecha;
        this.monto = monto;
        this.nota = nota;
    }

    public String getFecha() {
        return fecha;
    }

    public String getMonto() {
        return monto;
    }

    public String getNota() {
        return nota;
    }
}
