/*
 * Maps typed keys to values; lookup casts unchecked and returns null when a key is absent.
 */
package app.render.values;

import app.lansator.core.TypedKey;

import java.util.HashMap;

public class RenderValues extends HashMap<TypedKey, Object> {

  public <T> T lookup(TypedKey<T> key) {
    Object v = super.get(key);
    if(v != null) return (T) v;
    else return null;
  }
}
