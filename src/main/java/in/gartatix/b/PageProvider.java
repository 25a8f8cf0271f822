/*
 * Single-method contract for anything that can supply a Page.
 */
package in.gartatix.b;

import in.gartatix.c.Page;

public interface PageProvider {
    Page getPage();
}
