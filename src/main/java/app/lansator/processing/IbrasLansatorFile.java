/*
 * Opens a data file for reading only, and takes its data offset from the processor's IBRAS offset.
 * openFile refuses any access mode but READ_ONLY and returns true at once when the file is already
 * ready. Otherwise it needs a loaded bundle and a positive IBRAS offset before it hands off to the
 * parent with no open mode.
 */
package app.lansator.processing;

import app.auth2.PdqFileHandle;

import app.lansator.core.BundleLoader;
import app.lansator.core.LansatorDataFile;

import beltevik.vislib.LansatorDataBundle;

import java.io.File;

/**
 * Lansator data file that only opens its IBRAS data, read-only.
 */
public class IbrasLansatorFile extends LansatorDataFile {

    public IbrasLansatorFile(File file, LansatorDataBundle lansatorDataBundle) {
        super(file, 1229083219, lansatorDataBundle);
        this.format = 2;
    }

    @Override
    public long getDataOffset() {
        return lansatorProcessor.getIbrasDataOffset();
    }

    @Override
    public boolean openFile(PdqFileHandle.AccessMode accessMode, PdqFileHandle.OpenMode openMode) {
        if (accessMode != PdqFileHandle.AccessMode.READ_ONLY) {
            return false;
        }
        else if (ready) {
            return true;
        }
        else if (BundleLoader.isLoaded(this.bundle) || loadBundle()) {
            if (lansatorProcessor.getIbrasDataOffset() > 0) {
                return super.openFile(PdqFileHandle.AccessMode.READ_ONLY, PdqFileHandle.OpenMode.NONE);
            }
            return false;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean loadBundle() {
        return false;
    }
}
