/*
 * Mutable url and site pair for one stream link, filled while parsing channel JSON.
 */
package in.gartatix.c;

public class Link {
    public String url;
    public String site;
}
