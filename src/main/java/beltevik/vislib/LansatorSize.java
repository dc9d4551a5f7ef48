package beltevik.vislib;

/**
 * Width and height of a lansator's processed frames, as vislib reports them.
 */
public class LansatorSize {
  public float width;
  public float height;
}
