package resume;

/**
 * What the user did with a message shown after a suspension (the action taken).
 */
public class ResumeDetails {
}
