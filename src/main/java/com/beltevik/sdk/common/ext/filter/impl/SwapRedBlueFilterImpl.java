/*
 * Swaps each pixel's red and blue channels with a shader swizzle; it uses no uniforms or textures,
 * so process and applyIndex have nothing to do.
 */
package com.beltevik.sdk.common.ext.filter.impl;

import app.render.param.Parameter;
import app.filter.node.FilterNode;

public class SwapRedBlueFilterImpl extends FilterNode<Parameter> {

    public SwapRedBlueFilterImpl() {
        super(999);
    }

    @Override
    public void process() {

    }

    @Override
    public void setControl(Parameter control) {
        this.control = control;
    }

    @Override
    public void applyIndex(int programId) {

    }

    @Override
    public String getTypeName() {
        // The bgra swizzle puts blue in the red slot and red in the blue slot, leaving green and
        // alpha as they were.
        return "return input_color.bgra;";
    }

    @Override
    public String getLabel() {
        return "";
    }
}
