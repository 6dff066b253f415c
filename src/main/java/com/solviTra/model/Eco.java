package com.solviTra.model;

/** Eco que el conector reenvía al POS para verificar la conexión. */
public class Eco {

    /**
     * PosTest expects posting eco 99 to come back as {"eco":"99"}.
     */
    private String eco;

    public Eco() {
    }

    public String getEco() {
        return eco;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }
}
