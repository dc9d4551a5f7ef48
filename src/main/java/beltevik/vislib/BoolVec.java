package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of bools handed between the Java side and vislib (std::vector<bool>).
 */
public class BoolVec {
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
