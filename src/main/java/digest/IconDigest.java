package digest;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The SHA-1 digest (hex) of an icon's bytes, to tell whether two packages share the same icon.
 */
public class IconDigest {
    /**
     * null when there is no stream or it cannot be read; the stream is closed.
     */
    public static String compute(InputStream in) {
        if (in == null)
            return null;
        try (InputStream stream = in) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0)
                md.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
