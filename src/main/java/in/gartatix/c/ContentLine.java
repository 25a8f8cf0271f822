/*
 * Carries one immutable line of page content: the bani and its English and Punjabi translations.
 * The constructor fixes all three with no checks on null, and the getters only read them back.
 */
package in.gartatix.c;

/**
 * One line of a page: the bani with its English and Punjabi translations.
 */
public class ContentLine {
    private final String bani;
    private final String transEng;
    private final String transPun;

    public ContentLine(String bani, String transEng, String transPun) {
        this.bani = bani;
        this.transEng = transEng;
        this.transPun = transPun;
    }

    public String getBani() {
        return bani;
    }

    public String getTransEng() {
        return transEng;
    }

    public String getTransPun() {
        return transPun;
    }
}
