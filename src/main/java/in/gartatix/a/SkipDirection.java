/*
 * Three skip directions: next, previous, or none.
 */
package in.gartatix.a;

public enum SkipDirection {
    NEXT,
    PREV,
    NONE
}
