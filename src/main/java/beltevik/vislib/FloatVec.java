package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of floats handed between the Java side and vislib (std::vector<float>).
 */
public class FloatVec {
  private final ArrayList<Float> values = new ArrayList<>();

  public long size() {
    return values.size();
  }

  public float get(int i) {
    return values.get(i);
  }

  public void add(float value) {
    values.add(value);
  }
}
