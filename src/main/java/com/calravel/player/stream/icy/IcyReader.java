package com.calravel.player.stream.icy;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ICY (SHOUTcast) stream metadata: after every metaInt bytes of audio the stream carries a length
 * byte (times 16) and that many bytes of "Key='value';" fields.
 */
public class IcyReader {
    /**
     * The non-greedy value stops at the first "';", so "StreamTitle='A';StreamUrl='B';" gives two
     * fields.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");

    private final DataInputStream in;
    private final int metaInt;
    private final OnMetadataListener listener;

    public IcyReader(InputStream in, int metaInt, OnMetadataListener listener) {
        this.in = new DataInputStream(in);
        this.metaInt = metaInt;
        this.listener = listener;
    }

    /**
     * Opens the stream asking for its metadata and reads it while the server sends it
     * (icy-metaint) and the thread is not interrupted.
     */
    public static void read(URL url, OnMetadataListener listener) throws IOException {
        URLConnection connection = url.openConnection();
        // Without this header the server sends neither metadata nor icy-metaint.
        connection.setRequestProperty("Icy-MetaData", "1");
        // 0 when the header is missing or not a number; the stream is then only opened and closed.
        int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
        // try-with-resources closes the connection's stream however reading ends.
        try (InputStream in = connection.getInputStream()) {
            if (metaInt > 0) new IcyReader(in, metaInt, listener).read();
        }
    }

    /** Hands each block with fields to the listener until the stream ends. */
    public void read() throws IOException {
        // Large enough for an audio block and for the largest metadata block, 255 × 16 = 4080
        // bytes; metaInt 16000 gives 16000 bytes.
        byte[] buffer = new byte[Math.max(metaInt, 255 * 16)];
        try {
            // The interrupt is checked once per block, not during a blocking read.
            while (!Thread.currentThread().isInterrupted()) {
                // Audio bytes are read only to skip them; the buffer is overwritten.
                in.readFully(buffer, 0, metaInt); // audio
                // A length byte of 3 means 48 bytes; 0 means no metadata this time.
                int length = in.readUnsignedByte() * 16;
                in.readFully(buffer, 0, length);
                Map<String, String> metadata = new LinkedHashMap<>();
                // Padding after the last field is not matched and is ignored.
                Matcher matcher = FIELD.matcher(new String(buffer, 0, length, StandardCharsets.UTF_8));
                while (matcher.find()) metadata.put(matcher.group(1), matcher.group(2));
                // Blocks without fields, including empty ones, are not passed on.
                if (!metadata.isEmpty()) listener.onMetadata(metadata);
            }
        } catch (EOFException end) {
            // the stream ended
        }
    }

    public interface OnMetadataListener {
        void onMetadata(Map<String, String> metadata);

        /**
         * Copy-on-write, so members may be added or removed while a reader thread delivers
         * metadata.
         */
        final class Composite implements OnMetadataListener {
            private final List<OnMetadataListener> listeners = new CopyOnWriteArrayList<>();

            public void add(OnMetadataListener listener) {
                listeners.add(listener);
            }

            public void remove(OnMetadataListener listener) {
                listeners.remove(listener);
            }

            public boolean isEmpty() {
                return listeners.isEmpty();
            }

            @Override
            public void onMetadata(Map<String, String> metadata) {
                for (OnMetadataListener listener : listeners) {
                    listener.onMetadata(metadata);
                }
            }
        }
    }
}
