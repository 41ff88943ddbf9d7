/*
 * Supplies a PreviewOptions.SubjectFilter through getOptions.
 */
package app.promise;

import app.core.PreviewOptions;

public interface Provider2 {
    PreviewOptions.SubjectFilter getOptions();
}
