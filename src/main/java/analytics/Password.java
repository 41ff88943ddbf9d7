package analytics;

/**
 * A password given to open a package (the user password that decrypts it, or the owner password
 * that grants editing).
 */
public class Password {
    final String value;

    public Password(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public String toString() {
        return value;
    }
}
