package app.buffer;

import java.util.Objects;

import app.resource.ResourceData;

/**
 * A resource type for <b>byte[]</b>.
 *
 */
public class ByteArrayResource implements ResourceData<byte[]> {
    private final byte[] bytes;

    /**
     * Create a new Byte array resource
     * @param byteArray The array to wrap.
     */
    public ByteArrayResource(byte[] byteArray) {
        this.bytes = Objects.requireNonNull(byteArray);
    }

    /**
     * Get the {@link #bytes}.
     */
    @Override
    public byte[] get() {
        return bytes;
    }

    /**
     * Nothing to release; the array stays usable after recycle().
     */
    @Override
    public void recycle() {

    }

    @Override
    public int size() {
        // Length in bytes of the wrapped array, e.g. 16 for new byte[16].
        return bytes.length;
    }

    @Override
    public Class<?> getDataClass() {
        return byte[].class;
    }
}
