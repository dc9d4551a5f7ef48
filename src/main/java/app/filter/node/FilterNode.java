/*
 * Base for effect nodes, each holding one control parameter and an index that serves as its
 * priority in the graph. The control is exposed through ParameterSource. Subclasses supply the
 * label, type name, processing and index handling, while the other hooks do nothing by default.
 */
package app.filter.node;

import app.render.param.Parameter;
import app.render.param.ParameterSource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class FilterNode<CTRL extends Parameter> implements ParameterSource {
   public int index;
   public boolean enabled;
   public CTRL control;

   public FilterNode(int index) {
      this.index = index;
      enabled = true;
   }

   public void bindTextures() {

   }

   public abstract String getLabel();

   public abstract String getTypeName();

   public abstract void process();

   public abstract void applyIndex(int index);

   public void setControl(CTRL param) {
      control = param;
   }

   @Override
   public void loadRows(List<String> names, List<List<String>> values) {
      // Unlike loadValues and getName, this assumes control is non-null.
      names.add(control.getName());
      values.add(Arrays.asList(String.valueOf(control.getValue())));
   }

   @Override
   public void loadValues(Map<String, Parameter> values) {
      if (control != null)
         values.put(control.getName(), control);
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void onFinish() {
   }

   /**
    * By default, releases pool[1] when its id differs from pool[0]'s, then replaces it with a copy
    * of pool[0]. lastUnpainted and filters are unused.
    */
   public void linkInto(EventQueue[] pool, boolean lastUnpainted, FileFilters filters) {
      if (pool[1] != null && pool[1].id != pool[0].id)
         pool[1].release();
      pool[1] = new EventQueue(pool[0]);
   }

   public Parameter getControl() {
      return control;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // Object.clone copies fields shallowly, so a clone shares the same control.
      return super.clone();
   }

   public String getPrefix() {
      return null;
   }

   public String getSuffix() {
      return null;
   }

   public void refresh() {
   }

   @Override
   public String getName() {
      return control != null ? control.getName() : null;
   }

   @Override
   public float getValue() {
      return control != null ? control.getValue() : 0f;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }

   @Override
   public int getPriority() {
      // FilterGraph uses this value as the node's map key.
      return index;
   }
}
