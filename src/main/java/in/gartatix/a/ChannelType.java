/*
 * Channel kinds; Channel stores WEB as code 0 and CUSTOM as 1.
 */
package in.gartatix.a;

public enum ChannelType {
    CUSTOM,
    WEB
}
