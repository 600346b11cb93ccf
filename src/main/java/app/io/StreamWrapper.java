package app.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Wraps the streams of bundled assets for reading. The assets are plain text, so the stream is
 * only buffered.
 */
public final class StreamWrapper {

    private StreamWrapper() {
    }

    public static InputStream wrap(InputStream in) {
        return in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
    }
}
