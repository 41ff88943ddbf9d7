package app.subjects;

/**
 * A home page whose title names the drawer's subject menu while it is shown.
 */
public interface SubjectPage {
}
