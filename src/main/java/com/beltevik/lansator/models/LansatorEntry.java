package com.beltevik.lansator.models;

import c.e.c.a.c_2;

import java.io.Serializable;

/**
 * Holds only a lansator id, tagged with the same "a" key LansatorDescriptor reads its id from.
 */
public class LansatorEntry implements Serializable {

    @c_2("a")
    public String lansatorId;

}
