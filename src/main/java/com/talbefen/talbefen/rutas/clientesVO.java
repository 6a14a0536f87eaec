/*
 * Holds one row of the day's route: the constructor takes client, address, phone, business and
 * loan as strings, and the getters return them as given.
 */
package com.talbefen.talbefen.rutas;

/**
 * One row of the route of the day: a pending loan and its client.
 */
public class clientesVO {
    /**
     * No setters exist, so a row is fixed once built; the loan value is kept as text even when it
     * is a number.
     */
    private String cliente, direccion, telefono, negocio, prestamo;

    public clientesVO(String cliente, String direccion, String telefono, String negocio, String prestamo) {
        this.cliente = cliente;
        this.direccion = direccion;
        this.telefono = telefono;
        this.negocio = negocio;
        this.prestamo = prestamo;
    }

    public String getCliente() {
        return cliente;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getNegocio() {
        return negocio;
    }

    public String getPrestamo() {
        return prestamo;
    }
}
