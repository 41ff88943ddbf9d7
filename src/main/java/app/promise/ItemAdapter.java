/*
 * Exposes an item count, and items by position typed as Object.
 */
package app.promise;

public interface ItemAdapter {
    int getItemCount();

    Object getItem(int position);
}
