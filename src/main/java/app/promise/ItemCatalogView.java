/*
 * Adds no members; it is an ItemCatalog under another type name.
 */
package app.promise;

public interface ItemCatalogView extends ItemCatalog{
}
