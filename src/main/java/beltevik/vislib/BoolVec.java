package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of booleans handed between the Java side and vislib (std::vector<bool>), e.g. the
 * frames the stabilizer dropped.
 */
public class BoolVec implements java.io.Serializable {
  private final ArrayList<Boolean> values = new ArrayList<>();

  public long size() {
    return values.size();
  }

  public boolean get(int i) {
    return values.get(i);
  }

  public void add(boolean value) {
    values.add(value);
  }
}
