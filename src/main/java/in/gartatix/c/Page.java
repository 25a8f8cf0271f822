/*
 * Holds a titled list of ContentLine entries and a validity flag set at construction; only getters
 * are public, while the fields stay visible to the package.
 */
package in.gartatix.c;

import java.util.List;

public class Page {
    List<ContentLine> lines;
    String title;
    boolean valid;

    public Page(List<ContentLine> lines, String title, boolean valid) {
        this.lines = lines;
        this.title = title;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public List<ContentLine> getLines() {
        return lines;
    }

    public String getTitle() {
        return title;
    }
}
