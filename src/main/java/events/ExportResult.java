package events;

/**
 * The outcome of an export as the export dialog reports it (true when the package was exported).
 */
public class ExportResult {
    final boolean exported;

    public ExportResult(boolean exported) {
        this.exported = exported;
    }

    /** The result a dialog reported: an ExportResult as it is, else true/false. */
    public static ExportResult of(Object outcome) {
        return outcome instanceof ExportResult ? (ExportResult) outcome : new ExportResult(Boolean.TRUE.equals(outcome));
    }

    public boolean hasError() {
        return !exported;
    }
}
