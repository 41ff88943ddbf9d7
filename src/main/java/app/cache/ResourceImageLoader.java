/*
 * An ImageLoader with a shared resourceHandler that decodes inline base64 images and reads the
 * "res/" fragments of package URIs through a Quasatro IO interface. Any other URI is left to the
 * default handler. The loader itself accepts only PackageResourceHandler instances as its stream
 * handler.
 */
package app.cache;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.IOInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import app.image.ImageLoader;

public class ResourceImageLoader extends ImageLoader {
    public static final StreamHandler resourceHandler = new StreamHandler() {
        @Override
        public InputStream openStream(String uri) {
            if (uri != null && uri.startsWith("base64://")) {
                Uri iUri = Uri.parse(uri);
                String flagName = iUri.getAuthority();
                if (flagName == null)
                    flagName = "";
                // Lowercasing makes flag names case-insensitive; a missing authority becomes the
                // empty name.
                flagName = flagName.toLowerCase();
                String base64 = iUri.getPath();
                if (base64 != null && base64.startsWith("/"))
                    base64 = base64.replaceFirst("/", "");
                int baseFlags = 0;
                // An unknown or empty flag name keeps 0, the default decoding. Only one flag can
                // be chosen per URI.
                switch (flagName) {
                    case "url-safe":
                        baseFlags = Base64.URL_SAFE;
                        break;
                    case "no-wrap":
                        baseFlags = Base64.NO_WRAP;
                        break;
                    case "no-padding":
                        baseFlags = Base64.NO_PADDING;
                        break;
                    case "no-close":
                        baseFlags = Base64.NO_CLOSE;
                        break;
                    case "crlf":
                        baseFlags = Base64.CRLF;
                }


                byte[] base64Bytes = Base64.decode(base64, baseFlags);
                return new ByteArrayInputStream(base64Bytes);
            }

            // A null uri reaches this line and makes URI.create throw NullPointerException; a
            // malformed one throws IllegalArgumentException.
            URI file = URI.create(uri);

            // Only URIs whose fragment starts with "res/" are read through a Quasatro IO interface.
            // All others, and any uri for which no interface resolves, fall back to the default
            // handler.
            if (file.getFragment() == null || !file.getFragment().startsWith("res/"))
                return defaultHandler.openStream(uri);

            IOInterface ioInterface = Quasatro.resolveIoInterface(uri);
            if (ioInterface == null)
                return defaultHandler.openStream(uri);

            try {
                return ioInterface.openInputStream(file);
            } catch (IOException e) {
                // openStream declares no checked exception, so read failures leave as
                // UncheckedIOException.
                throw new java.io.UncheckedIOException(e);
            }
        }

        @Override
        public void writeStream(String uri, InputStream stream) throws IOException {
            defaultHandler.writeStream(uri, stream);
        }
    };

    public ResourceImageLoader(Context context, int loadingResource, int errorResource) {
        super(context, loadingResource, errorResource);
    }

    @Override
    public void setStreamHandler(StreamHandler handler) {
        // Any other handler is refused with a RuntimeException before it reaches the parent.
        if (!(handler instanceof PackageResourceHandler)) {
            throw new RuntimeException("Not Supported operation for Questionnaire Resource Image Loader, the handler should be an instace of QPackageResConnectionHandler");
        }

        super.setStreamHandler(handler);
    }
}
