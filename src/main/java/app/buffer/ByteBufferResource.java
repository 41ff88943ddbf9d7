package app.buffer;

import app.data.Resource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A resource data wrapper type for {@link ByteBuffer}.
 */
public class ByteBufferResource implements Resource<ByteBuffer> {
    private final ByteBuffer buffer;

    /**
     * Create a new byte buffer resource
     * @param buffer The byte buffer to wrap.
     */
    public ByteBufferResource(ByteBuffer buffer) {
        // Stored without a null check, so a null buffer fails only when get() is called.
        this.buffer = buffer;
    }

    @Override
    public void recycle() {

    }

    /**
     * Get the {@link #buffer}.
     */
    @Override
    public ByteBuffer get() {
        // Reset the position before handing the buffer out.
        ((Buffer) buffer).position(0);
        // Every call returns the same instance, so reads by one holder move the position that
        // others see until the next get().
        return buffer;
    }

    /**
     * A factory to create a new {@link ByteBufferResource}
     */
    public static class ByteBufferResourceFactory implements Resource.Factory<ByteBuffer>{

        @Override
        public Class<ByteBuffer> getResourceClass() {
            return ByteBuffer.class;
        }

        @Override
        public Resource<ByteBuffer> create(ByteBuffer resourceData) {
            return new ByteBufferResource(resourceData);
        }

    }

}
