/*
 * Channel status filter values; ANY means no status filter when loading channels.
 */
package in.gartatix.a;

public enum ChannelStatus {
    ACTIVE,
    OBSOLETE,
    ANY,
}
