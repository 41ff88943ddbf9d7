package app.promise;

import app.preview.PreviewOptions;

/**
 * Supplies the current PreviewOptions.Option; callers get no other input from it.
 */
public interface Provider2 {
    PreviewOptions.Option getOptions();
}
