/*
 * Makes a new empty ArrayList each time a list pool runs dry.
 */
package app.pool2;

import java.util.ArrayList;
import java.util.List;

public final class ListCreator implements Factory<List<Object>> {
    @Override public List<Object> create() {
        return new ArrayList<>();
    }
}
