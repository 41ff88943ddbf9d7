package resume;

/**
 * What is shown to the user when the suspension of in-app messages ends (the message).
 */
public class ResumeInfo {
}
