package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of slices handed between the Java side and vislib (std::vector<LansatorSlice>).
 */
public class LansatorSliceVec {
  private final ArrayList<LansatorSlice> values = new ArrayList<>();

  public long size() {
    return values.size();
  }

  public LansatorSlice get(int i) {
    return values.get(i);
  }

  public void add(LansatorSlice value) {
    values.add(value);
  }
}
