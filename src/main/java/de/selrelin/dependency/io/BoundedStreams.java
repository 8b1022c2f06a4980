package de.selrelin.dependency.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Stream reads with a size cap, so a hostile or broken source cannot fill memory or disk.
 */
public final class BoundedStreams {

    private BoundedStreams() {
    }

    /**
     * Reads a stream to its end.
     *
     * @param input source
     * @param maxBytes the most bytes accepted
     * @return all bytes read
     * @throws IOException when reading fails or the stream holds more than {@code maxBytes}
     */
    public static byte @NotNull [] readAllBytes(@NotNull final InputStream input, final int maxBytes) throws IOException {
        // One byte more than allowed is read, so an oversized stream is told apart from one of exactly maxBytes.
        final var bytes = input.readNBytes(maxBytes + 1);
        if (bytes.length > maxBytes) {
            throw new IOException("Stream exceeds " + maxBytes + " bytes");
        }
        return bytes;
    }

    /**
     * Copies a stream to its end.
     *
     * @param input source
     * @param output target
     * @param maxBytes the most bytes accepted
     * @return bytes copied
     * @throws IOException when copying fails or the stream holds more than {@code maxBytes}
     */
    public static long copy(@NotNull final InputStream input, @NotNull final OutputStream output, final long maxBytes)
            throws IOException {
        final var buffer = new byte[65_536];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Stream exceeds " + maxBytes + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }
}
