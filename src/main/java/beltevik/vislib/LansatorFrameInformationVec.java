package beltevik.vislib;

import java.util.ArrayList;

/**
 * A vector of frame informations handed between the Java side and vislib (std::vector<LansatorFrameInformation>).
 */
public class LansatorFrameInformationVec {
  private final ArrayList<LansatorFrameInformation> values = new ArrayList<>();

  public long size() {
    return values.size();
  }

  public LansatorFrameInformation get(int i) {
    return values.get(i);
  }

  public void add(LansatorFrameInformation value) {
    values.add(value);
  }
}
