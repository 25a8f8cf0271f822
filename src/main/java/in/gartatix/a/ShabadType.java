/*
 * Shabad kinds, each paired with an integer code; fromCode maps a code back to its kind.
 */
package in.gartatix.a;

public enum ShabadType {
    NONE(-0x02),
    HUKMNAMA(0x01),
    CURRENTSHABAD(0x02);

    private int code;
    ShabadType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ShabadType fromCode(int code) {
        switch (code) {
            case -0x02:
                return ShabadType.NONE;
            case 0x01:
                return ShabadType.HUKMNAMA;
            case 0x02:
            // Any unmatched code, such as 0 or 5, falls through to CURRENTSHABAD instead of
            // failing.
            default:
                return ShabadType.CURRENTSHABAD;
        }
    }
}
