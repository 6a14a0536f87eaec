/*
 * Holds one local loan for the loans list: client, amount, visit, end and status, all kept as
 * strings and returned unchanged by the getters.
 */
package com.talbefen.talbefen.vista_lista_prestamos;

/**
 * One local loan as the loans list shows it.
 */
public class lista_prestamosVO {
    /**
     * Dates and amounts stay in their stored text form, so nothing here parses or formats them.
     */
    private String cliente, monto, visita, fin, estado;

    public lista_prestamosVO(String cliente, String monto, String visita, String fin, String estado) {
        this.cliente = cliente;
        this.monto = monto;
        this.visita = visita;
        this.fin = fin;
        this.estado = estado;
    }

    public String getCliente() {
        return cliente;
    }

    public String getMonto() {
        return monto;
    }

    public String getVisita() {
        return visita;
    }

    public String getFin() {
        return fin;
    }

    public String getEstado() {
        return estado;
    }
}
