package com.solviTra.model;

/** Venta con tarjeta: el monto a cobrar. */
public class Ventaux {

    /**
     * Boxed like Ventabi's monto; null when the request omits it.
     */
    private Long monto;

    public Ventaux() {
    }

    public Long getMonto() {
        return monto;
    }

    public void setMonto(Long monto) {
        this.monto = monto;
    }
}
