/*
 * Empties each list as it is put back, so a pooled list comes out empty.
 */
package app.pool2;

import java.util.List;

public final class ListClearer implements Resetter<List<Object>> {
    @Override
    public void reset(List<Object> object) {
        object.clear();
    }
}
