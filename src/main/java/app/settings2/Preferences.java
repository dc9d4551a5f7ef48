/*
 * Contract for a named, prioritised preference set, loaded from rows or a value map.
 */
package app.settings2;

import java.util.List;
import java.util.Map;

public interface Preferences<T> extends Cloneable {
    void loadRows(List<String> rowNames, List<List<String>> rows);

    void loadValues(Map<String, T> values);

    /**
     * Redeclared so callers can clone through this interface, since Object.clone is protected.
     */
    Object clone() throws CloneNotSupportedException;

    String getName();

    float getValue();

    boolean isEnabled();

    int getPriority();
}
