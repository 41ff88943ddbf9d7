package suspension;

import resume.ResumeInfo;

/**
 * Told when an in-app message is shown.
 */
public interface SuspendListener {
    void onResumed(ResumeInfo info);
}
