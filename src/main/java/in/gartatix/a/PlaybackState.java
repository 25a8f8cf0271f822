/*
 * Five playback states, with no behaviour attached to them here.
 */
package in.gartatix.a;

public enum PlaybackState {
    PLAY,
    PAUSE,
    STOP,
    BUFFERING,
    ERROR
}
