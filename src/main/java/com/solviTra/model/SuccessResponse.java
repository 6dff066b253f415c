/*
 * Mutable bean that a JSON converter such as the one behind RestTemplate fills through the
 * no-argument constructor and the setters. The tests read it back from /app/testPos and
 * /app/ventaux. A field stays null whenever the JSON leaves it out. The class does no validation
 * and no derivation between fields, so every value is exactly what the answer carried.
 */
package com.solviTra.model;

/** Respuesta del POS a una venta con tarjeta aprobada o rechazada. */
public class SuccessResponse {

    private String codigoAutorizacion;
    private String nroBoleta;
    private String codigoComercio;
    private String nombreTarjeta;
    private String pan;
    private String mensajeDisplay;
    /**
     * Boxed Long rather than long, so a missing saldo stays null instead of becoming 0.
     */
    private Long saldo;
    private String nombreCliente;
    private String issuerId;
    /**
     * Also boxed. PosTest compares it with 0L, and that comparison only passes when the JSON
     * carries the field.
     */
    private Long montoVuelto;

    /**
     * Needed by the converter, which creates the object empty and then calls the setters.
     */
    public SuccessResponse() {
    }

    public String getCodigoAutorizacion() {
        return codigoAutorizacion;
    }

    public void setCodigoAutorizacion(String codigoAutorizacion) {
        this.codigoAutorizacion = codigoAutorizacion;
    }

    public String getNroBoleta() {
        return nroBoleta;
    }

    public void setNroBoleta(String nroBoleta) {
        this.nroBoleta = nroBoleta;
    }

    public String getCodigoComercio() {
        return codigoComercio;
    }

    public void setCodigoComercio(String codigoComercio) {
        this.codigoComercio = codigoComercio;
    }

    public String getNombreTarjeta() {
        return nombreTarjeta;
    }

    public void setNombreTarjeta(String nombreTarjeta) {
        this.nombreTarjeta = nombreTarjeta;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getMensajeDisplay() {
        return mensajeDisplay;
    }

    public void setMensajeDisplay(String mensajeDisplay) {
        this.mensajeDisplay = mensajeDisplay;
    }

    public Long getSaldo() {
        return saldo;
    }

    public void setSaldo(Long saldo) {
        this.saldo = saldo;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public Long getMontoVuelto() {
        return montoVuelto;
    }

    public void setMontoVuelto(Long montoVuelto) {
        this.montoVuelto = montoVuelto;
    }
}
