/*
 * An in-memory MatrixCursor that also carries a PlaylistType tag, letting readers tell a LIST
 * result from a PLAYLIST one.
 */
package afzkl.development.mVideoPlayer.database;

import android.database.MatrixCursor;

public class PlaylistCursor extends MatrixCursor{
    /**
     * PLAYLIST is the default, though both constructors replace it with the given type.
     */
    private PlaylistType mType = PlaylistType.PLAYLIST;

    public PlaylistCursor(String[] columnNames, int initialCapacity, PlaylistType type) {
        super(columnNames, initialCapacity);
        this.mType = type;
    }

    public PlaylistCursor(String[] columnNames, PlaylistType type) {
        super(columnNames);
        this.mType = type;
    }

    public PlaylistType getType() {
        return this.mType;
    }

    public enum PlaylistType{
        LIST,
        PLAYLIST,
    }
}
