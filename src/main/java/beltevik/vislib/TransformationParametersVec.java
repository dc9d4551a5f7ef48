package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of per-frame stabilization transforms handed between the Java side and vislib.
 */
public class TransformationParametersVec implements java.io.Serializable {
  private final ArrayList<TransformationParameters> values = new ArrayList<>();

  public long size() {
    return values.size();
  }

  public TransformationParameters get(int i) {
    return values.get(i);
  }

  public void add(TransformationParameters value) {
    values.add(value);
  }
}
