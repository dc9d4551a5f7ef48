package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of transformation parameters handed between the Java side and vislib (std::vector<TransformationParameters>).
 */
public class TransformationParametersVec {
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
