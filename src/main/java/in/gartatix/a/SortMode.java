/*
 * Four sort modes, including NONE; no ordering logic is attached here.
 */
package in.gartatix.a;

public enum SortMode {
    NONE, LISTENTIME, HITS, GUID
}
