/*
 * Java binding for a RenderScript script loaded from the raw resource "rgbatoyuv420sp". Width and
 * height are packed as 32-bit unsigned values into script globals 0 and 1, and the input and
 * output allocations are bound to slots 2 and 3. run invokes script function 0. The Java fields
 * mirror what was last sent, so getInput returns the allocation most recently bound.
 */
package com.jalteto.lansator;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_rgbaToYuv420sp extends ScriptC {
    private long height;
    private Allocation input;
    private Allocation output;
    private FieldPacker packer;
    private Element u32Element;
    private long width;

    public ScriptC_rgbaToYuv420sp(RenderScript renderScript) {
        // Resolves the raw resource by name in the app's own package and delegates to the
        // resource-id constructor.
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier("rgbatoyuv420sp", "raw", renderScript.getApplicationContext().getPackageName()));
    }

    public ScriptC_rgbaToYuv420sp(RenderScript renderScript, Resources resources, int resourceId) {
        super(renderScript, resources, resourceId);
        this.u32Element = Element.U32(renderScript);
    }

    public Allocation getInput() {
        return this.input;
    }

    /**
     * Synchronized because setWidth and setHeight share one packer. Without the lock, one call
     * could reset the packer while the other is filling it.
     */
    public synchronized void setWidth(long width) {
        if (this.packer != null) {
            this.packer.reset();
        } else {
            // Four bytes hold one U32. The packer is reset and reused on each later call.
            this.packer = new FieldPacker(4);
        }
        this.packer.addU32(width);
        setVar(0, this.packer);
        this.width = width;
    }

    public void setInput(Allocation allocation) {
        this.input = allocation;
        if (allocation == null) {
            bindAllocation(null, 2);
        } else {
            bindAllocation(allocation, 2);
        }
    }

    public void run() {
        // Runs script function 0 with the globals and bindings as the setters last sent them.
        invoke(0);
    }

    public synchronized void setHeight(long height) {
        if (this.packer != null) {
            this.packer.reset();
        } else {
            this.packer = new FieldPacker(4);
        }
        this.packer.addU32(height);
        setVar(1, this.packer);
        this.height = height;
    }

    public void setOutput(Allocation allocation) {
        this.output = allocation;
        if (allocation == null) {
            bindAllocation(null, 3);
        } else {
            bindAllocation(allocation, 3);
        }
    }
}
