package com.solviTra.model;

/** Respuesta del POS a una venta con QR o billetera. */
public class SuccessResponseQr {

    /**
     * The only field tests read: "APROBADA" or the failure text.
     */
    private String mensajeDisplay;

    public SuccessResponseQr() {
    }

    public String getMensajeDisplay() {
        return mensajeDisplay;
    }

    public void setMensajeDisplay(String mensajeDisplay) {
        this.mensajeDisplay = mensajeDisplay;
    }
}
