package com.solviTra.model;

/** Datos de la tarjeta leída por el POS (bin, nsu) y el monto a descontar. */
public class SendMonto {

    private String bin;
    private String nsu;
    /**
     * Boxed Long, so an absent amount stays null instead of 0.
     */
    private Long monto;

    public SendMonto() {
    }

    /**
     * Arguments go bin, nsu, monto; swapping the two Strings still compiles, so keep this order.
     */
    public SendMonto(String bin, String nsu, Long monto) {
        this.bin = bin;
        this.nsu = nsu;
        this.monto = monto;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getNsu() {
        return nsu;
    }

    public void setNsu(String nsu) {
        this.nsu = nsu;
    }

    public Long getMonto() {
        return monto;
    }

    public void setMonto(Long monto) {
        this.monto = monto;
    }
}
