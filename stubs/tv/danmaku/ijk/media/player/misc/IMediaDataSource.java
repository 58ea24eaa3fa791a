// Stand-in for ijkplayer (not served): a source the player reads by position, as the SDK's
// IjkSurfacePlayer hands it a segment of a file.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
