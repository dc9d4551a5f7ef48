package app.model;

import app.model2.LansatorRecord;

/**
 * Keeps the given LansatorRecord reference itself, so changes to the record are visible here.
 */
public class CarrierRef {

    public CarrierRef(LansatorRecord meta) {
        this.carrier = meta;
    }

    public LansatorRecord carrier;
}
