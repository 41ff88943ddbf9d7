/*
 * Extends the raw ItemStore without adding or removing any members.
 */
package app.promise;

public interface ReadOnlyItemCatalog extends ItemStore {
}
