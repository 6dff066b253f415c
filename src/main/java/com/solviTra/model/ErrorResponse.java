package com.solviTra.model;

/** Cuerpo de error que devuelve el POS. */
public class ErrorResponse {

    /**
     * Holds the "message" field of a POS error body.
     */
    private String message;

    public ErrorResponse() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
