package decoding;

/**
 * A value that could not be decoded (Decoder.decode).
 */
public class DecodeException extends app.security.CipherException { // a decode is a decipher: ExpiringCache declares CipherException for Decoder.decode

    public DecodeException(String message) {
        super(message);
    }
}
