/*
 * Pairs a name with an enabled switch that starts false and is set through setEnabled.
 */
package app.auth2;

import java.util.HashMap;

public class NamedFlag {
    public String name;
    public HashMap<String, Boolean> flags;
    public boolean enabled = false;

    public NamedFlag(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean getEnabled() {return enabled;}
}
