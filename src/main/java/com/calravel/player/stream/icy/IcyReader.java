package com.calravel.player.stream.icy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** ICY (SHOUTcast) stream metadata. */
public class IcyReader {
    public interface OnMetadataListener {
        void onMetadata(Map<String, String> metadata);

        final class Composite implements OnMetadataListener {
            private final List<OnMetadataListener> listeners = new CopyOnWriteArrayList<>();

            public void add(OnMetadataListener listener) {
                listeners.add(listener);
            }

            public void remove(OnMetadataListener listener) {
                listeners.remove(listener);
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
