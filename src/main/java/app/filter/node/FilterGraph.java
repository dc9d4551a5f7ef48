/*
 * Keeps the effect nodes ordered by priority and rebuilds that set from an effect collection.
 * Existing nodes of the same class are reused, and the rest are created by reflection.
 * applyFilters replaces the map and then refreshes each node, while setEffects clears and refills
 * the current map. relink threads a pair of event queues through the nodes in priority order.
 * copyEffects hands out clones, or an empty list when the graph is disabled. refreshNodes and
 * relink cast every stored value to FilterNode.
 */
package app.filter.node;

import app.render.param.Parameter;
import app.gl2.Texture;
import app.settings2.Preferences;
import app.util2.StringUtil;

import com.beltevik.sdk.common.ext.filter.EditFilterCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class FilterGraph {

   public FileFilters context = new FileFilters();
   /**
    * Effects ready to be applied to the working stream, keyed by priority.
    */
   public Map<Integer, Preferences> nodes = new ConcurrentSkipListMap<>();

   public int maxIndex;
   public int minIndex;
   public boolean pending = true;

   /**
    * Set from the collection at the end of applyFilters; when false, copyEffects returns an empty
    * list.
    */
   public boolean enabled = true;

   public Texture cursor = new Texture();

   /**
    * A node whose clone throws is printed and left out, so the result can be shorter than nodes.
    */
   public Collection<Preferences> copyEffects() {
      if (enabled) {
         Collection<Preferences> newEffects = new ArrayList<>();
         for (Preferences node : nodes.values()) {
            try {
               newEffects.add((Preferences) node.clone());
            } catch (CloneNotSupportedException e) {
               e.printStackTrace();
            }
         }
         return newEffects;
      } else
         return Collections.emptyList();
   }

   /**
    * Rebuilds the pipeline of effects from an effect collection.
    *
    * @param filterCollection the collection holding the effect controls
    * @return true if the collection was applied, false if it was skipped.
    */
   public boolean applyFilters(EditFilterCollection filterCollection) {
      // When isDirty() is false, nothing is changed and false is returned.
      if (!filterCollection.isDirty())
         return false;

      // collect the current set of effects in a class map
      final Map<Class, Preferences> popSet = new HashMap<>();
      // If two nodes share a class, the one later in priority order wins.
      for (Preferences node : nodes.values())
         popSet.put(node.getClass(), node);

      // For effects that aren't new, just set their controls to the ones in the set effects.
      final Map<Class, Preferences> nextSet = new HashMap<>();
      for (Parameter param : filterCollection.getFilters()) {
         Class c = param.getEffectClass();
         // A second parameter for a class already chosen overwrites that node's control, so the
         // last parameter wins.
         if (nextSet.containsKey(c)) {
            ((FilterNode)nextSet.get(c)).setControl(param);
         } else if (popSet.containsKey(c)) {
            Preferences node = popSet.get(c);
            ((FilterNode)node).setControl(param);
            nextSet.put(c, node);
         } else {
            try {
               // Class.newInstance needs an accessible no-argument constructor; on failure the
               // trace is printed and the parameter is dropped.
               FilterNode node = (FilterNode) param.getEffectClass().newInstance();
               node.setControl(param);
               nextSet.put(node.getClass(), (Preferences) node);
            } catch (InstantiationException e) {
               e.printStackTrace();
            } catch (IllegalAccessException e) {
               e.printStackTrace();
            }
         }
      }

      // index the set from low to high priority.
      Map<Integer, Preferences> sortedSet = new ConcurrentSkipListMap<>();
      for (Preferences node : nextSet.values()) {
         sortedSet.put(node.getPriority(), node);
      }
      // The map is swapped rather than mutated, and nodes whose class is absent from the
      // collection are dropped.
      nodes = sortedSet;
      refreshNodes();
      enabled = filterCollection.isEnabled();
      // Cleared only after the rebuild, so a later call with an unchanged collection returns
      // false.
      filterCollection.clearDirty();
      return true;
   }

   /**
    * Returns out unchanged when the node is disabled or suffix is null.
    */
   public final String appendIfEnabled(Preferences node, String out, String suffix) {
      return node.isEnabled() && suffix != null ? StringUtil.concatStrings(out, suffix) : out;
   }

   /**
    * Unlike applyFilters, this refills the same map, and it refreshes each node before inserting
    * it.
    */
   public void setEffects(Collection<Preferences> effects) {
      nodes.clear();
      for (Preferences node : effects) {
         ((FilterNode)node).refresh();
         nodes.put(node.getPriority(), node);
      }
   }

   public void relink(EventQueue[] pool, boolean lastInQueueUnpainted) {
      // Queues whose id equals unpainted are never released. It is pool[0]'s id unless
      // lastInQueueUnpainted is true; then it is -99, used only as a comparison value.
      final int unpainted = !lastInQueueUnpainted ? pool[0].id : -99;
      EventQueue tmp = new EventQueue(pool[0]);
      if (pool[1] != null && pool[1].id != unpainted)
         pool[1].release();
      pool[1] = new EventQueue(pool[0]);
      EventQueue[] graph = new EventQueue[] { tmp, pool[1] };
      for (Iterator iterator = nodes.values().iterator(); iterator.hasNext();) {
         FilterNode node = ((FilterNode) iterator.next());
         node.linkInto(graph, graph[0].id != unpainted, context);
         // After each node links, graph[0] takes graph[1]'s contents, so the next node starts from
         // this node's output.
         graph[0].set(graph[1]);
      }
      pool[1].set(graph[0]);
      // Releases the last working queue unless it is protected or is the one now held in pool[1].
      if (graph[1] != null && graph[1].id != unpainted && graph[1].id != pool[1].id)
         graph[1].release();
      if (pool[0].id != unpainted && pool[0].id != pool[1].id)
         pool[0].release();
   }

   public boolean hasNodes() {
      return !nodes.isEmpty();
   }

   public void refreshNodes() {
      for (final Preferences node : nodes.values()) {
         ((FilterNode)node).refresh();
      }
   }
}
