package suspension;

import resume.ResumeDetails;
import resume.ResumeInfo;

/**
 * Told when the user acts on an in-app message.
 */
public interface SuspendCallback {
    void onResumed(ResumeInfo info, ResumeDetails details);
}
