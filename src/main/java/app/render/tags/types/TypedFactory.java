/*
 * Generic interface with three type parameters and no methods.
 */
package app.render.tags.types;

public interface TypedFactory<A, F, FM> {

}
