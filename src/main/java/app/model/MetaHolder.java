package app.model;

import app.model2.MediaRecord;

/**
 * Keeps the given MediaRecord reference itself, so changes to the record are visible here.
 */
public class MetaHolder {

    public MetaHolder(MediaRecord meta) {
        this.carrier = meta;
    }

    public MediaRecord carrier;
}
