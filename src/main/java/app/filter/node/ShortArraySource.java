/*
 * Supplies an array of shorts through a single getter.
 */
package app.filter.node;

public interface ShortArraySource {
   public short[] getShorts();
}
