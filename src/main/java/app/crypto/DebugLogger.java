package app.crypto;

/**
 * Receives the trace lines of CryptoCipher and CodecInputStream when set as
 * CryptoCipher.debugSink.
 */
public interface DebugLogger {
    void log(String message);
}
