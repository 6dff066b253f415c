package com.solviTra.model;

/** Venta con billetera: el monto a cobrar. */
public class Ventabi {

    /**
     * Boxed, so a missing monto stays null rather than 0.
     */
    private Long monto;

    public Ventabi() {
    }

    public Long getMonto() {
        return monto;
    }

    public void setMonto(Long monto) {
        this.monto = monto;
    }
}
