/*
 * Holds one client of the local list as six strings set once in the constructor and read back
 * through plain getters.
 */
package com.talbefen.talbefen.vista_clientes_folder;

/**
 * One client of the local list.
 */
public class vista_clientesVO {
    /**
     * The id is a string because it holds the client's cedula, such as 001-020285-0002B, which is
     * not a number.
     */
    private String nombre, negocio, direccion, telefono, id_cliente, barrio;

    public vista_clientesVO(String nombre, String negocio, String direccion, String telefono, String id_cliente, String barrio) {
        this.nombre = nombre;
        this.negocio = negocio;
        this.direccion = direccion;
        this.telefono = telefono;
        this.id_cliente = id_cliente;
        this.barrio = barrio;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNegocio() {
        return negocio;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getId_cliente() {
        return id_cliente;
    }

    public String getBarrio() {
        return barrio;
    }
}
