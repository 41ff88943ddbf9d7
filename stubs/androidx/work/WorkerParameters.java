// Stand-in for androidx.work.WorkerParameters (WorkManager, not served here): what a worker is started
// with; here only its work id.
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    private final UUID id;

    public WorkerParameters(UUID id) { this.id = id; }

    public UUID getId() { return id; }
}
