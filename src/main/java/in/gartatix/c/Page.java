package in.gartatix.c;

import java.util.List;

public class Page {
    List<ContentLine> lines;
    String title;
    boolean cached;

    public Page(List<ContentLine> lines, String channelName, boolean cached) {
        this.lines = lines;
        this.title = channelName;
        this.cached = cached;
    }

    /**
     * Returns the cached flag passed to the constructor, not a Page.
     */
    public boolean getPage() {
        return cached;
    }

    public List<ContentLine> getLines() {
        return lines;
    }

    public String getTitle() {
        return title;
    }
}
