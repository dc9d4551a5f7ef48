package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of ints handed between the Java side and vislib (std::vector<int>).
 */
public class IntVec {
  private final ArrayList<Integer> values = new ArrayList<>();

  public long size() {
    return values.size();
  }

  public int get(int i) {
    return values.get(i);
  }

  public void add(int value) {
    values.add(value);
  }
}
