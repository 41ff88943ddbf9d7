/*
 * Joins MarksPolicyDefinition and IconItem and adds a String id.
 */
package app.promise;

import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.interfaces.MarksPolicyDefinition;

public interface IdentifiableItem extends MarksPolicyDefinition, IconItem {
    String getId();
}
