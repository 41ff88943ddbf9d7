package decoding;

/**
 * A value that could not be decoded (Decoder.decode).
 */
public class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
