/*
 * Builds a MediaPlayer from an input string and may throw IOException.
 */
package app.promise;

import android.media.MediaPlayer;

import java.io.IOException;

public interface AudioPlayerFactory {
    MediaPlayer createPlayer(String input) throws IOException;
}
