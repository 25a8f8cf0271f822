/*
 * Downloads the day's hukamnama as JSON and turns it into a Page. getPage walks the document with
 * a streaming JsonReader. Each verse object under shabads becomes one ContentLine holding the
 * gurmukhi text, the English translation and the Punjabi translation. The gregorian day, month and
 * year are kept as raw strings. A parse error stops reading, but the lines finished before it are
 * kept. The date strings are then parsed to build the description, and the page is valid only when
 * day and month are numeric and at least one line was read.
 */
package in.gartatix.comm.providers;

import android.util.JsonReader;
import android.util.JsonToken;

import in.gartatix.b.PageProvider;
import in.gartatix.c.ContentLine;
import in.gartatix.c.Page;
import in.gartatix.comm.TextDownloader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so each getPage call downloads and parses afresh and calls share no state.
 */
public class HukamnamaProvider implements  PageProvider{
    @Override
    public Page getPage() {

        // Filled in document order with one entry per verse object; stays empty when the body
        // holds no readable shabads.
        List<ContentLine> contentLines = new ArrayList<>();

        // These stay empty when a field is absent or null. An empty day or month later fails the
        // integer parse and marks the page invalid, while year only feeds the description text and
        // is never checked.
        String date = "";
        String year = "";
        String monthString = "";

        // The endpoint comes from the keertan.hukamnama.url system property, or the literal when
        // that is unset; the whole body is fetched before parsing starts.
        String json = TextDownloader.downloadText(System.getProperty("keertan.hukamnama.url", "http://api.banidb.com/v2/hukamnamas/today"));

        JsonReader hukamnamaJsonReader = new JsonReader(new StringReader(json));

        try {
            /* Of the format:
                {"shabads":[
                    {"verses":[
                        {"verse":{"gurmukhi":...},
                         "translation":{"en":{"bdb":...}, "pu":{"ss":{"gurmukhi":...}}}},
                        ...
                    ]}
                 ],
                 "date":{"gregorian":{"month":..., "date":..., "year":...}}}
                     */
            hukamnamaJsonReader.beginObject();

            // Top-level keys may arrive in any order; only shabads and date are read, and any
            // other value is skipped whole so the reader stays aligned on the next key.
            while (hukamnamaJsonReader.hasNext()) {
                String name = hukamnamaJsonReader.nextName();

                if ("shabads".equals(name)) {
                    hukamnamaJsonReader.beginArray(); // Read begin shabads
                    while (hukamnamaJsonReader.hasNext()) {
                        hukamnamaJsonReader.beginObject();

                        // Keys inside a shabad other than verses are skipped, so extra shabad
                        // metadata does not disturb parsing.
                        while (hukamnamaJsonReader.hasNext()) {
                            name = hukamnamaJsonReader.nextName();
                            if ("verses".equals(name)) {
                                hukamnamaJsonReader.beginArray();
                                // Every verse object yields exactly one ContentLine, even when
                                // none of its fields are found; all three strings are then empty.
                                while (hukamnamaJsonReader.hasNext()) {

                                    // Reset for each verse so that a missing field never carries
                                    // over the previous verse's text.
                                    String gurmukhi = "";
                                    String translation = "";
                                    String punjabi_translation = "";
                                    hukamnamaJsonReader.beginObject();

                                    while (hukamnamaJsonReader.hasNext()) {
                                        name = hukamnamaJsonReader.nextName();
                                        // Both the verse and translation branches open an object
                                        // and rely on the shared endObject after this if-else to
                                        // close it.
                                        if ("verse".equals(name)) {
                                            hukamnamaJsonReader.beginObject();

                                            while (hukamnamaJsonReader.hasNext()) {
                                                name = hukamnamaJsonReader.nextName();

                                                if ("gurmukhi".equals(name)) {
                                                    // A JSON null must be consumed with nextNull,
                                                    // because nextString on a null throws and would
                                                    // abort the whole parse.
                                                    if (hukamnamaJsonReader.peek() != JsonToken.NULL) {
                                                        gurmukhi = hukamnamaJsonReader.nextString();
                                                        // Places a non-breaking HTML space before each
                                                        // closing bracket, which keeps the bracket on the
                                                        // same line as the word before it. One replace pass
                                                        // removes every match and adds no new one, so the
                                                        // loop body runs once; for example "a ]" becomes
                                                        // "a&nbsp;]".
                                                        while (-1 != gurmukhi.indexOf(" ]")) {
                                                            gurmukhi = gurmukhi.replace(" ]", "&nbsp;]");

                                                        }
                                                    } else {
                                                        hukamnamaJsonReader.nextNull();
                                                    }
                                                 } else {
                                                    // Other fields of the verse object are skipped
                                                    // whole.
                                                    hukamnamaJsonReader.skipValue();
                                                }
                                            }
                                        } else {
                                            if ("translation".equals(name)) {
                                                hukamnamaJsonReader.beginObject();

                                                while (hukamnamaJsonReader.hasNext()) {
                                                    name = hukamnamaJsonReader.nextName();
                                                    // Only en.bdb is taken as the English translation;
                                                    // other translation sources under en are skipped.
                                                    if ("en".equals(name)) {
                                                        hukamnamaJsonReader.beginObject();

                                                        while (hukamnamaJsonReader.hasNext()) {
                                                            name = hukamnamaJsonReader.nextName();
                                                            if ("bdb".equals(name)) {
                                                                if (hukamnamaJsonReader.peek() != JsonToken.NULL) {
                                                                    translation = hukamnamaJsonReader.nextString();
                                                                } else {
                                                                    hukamnamaJsonReader.nextNull();
                                                                }
                                                            } else {
                                                                hukamnamaJsonReader.skipValue();
                                                            }
                                                        }
                                                    } else {
                                                        // The Punjabi translation lives two levels deeper,
                                                        // at pu.ss.gurmukhi.
                                                        if ("pu".equals(name)) {
                                                            hukamnamaJsonReader.beginObject();

                                                            while (hukamnamaJsonReader.hasNext()) {
                                                                name = hukamnamaJsonReader.nextName();
                                                                if ("ss".equals(name)) {
                                                                    hukamnamaJsonReader.beginObject();
                                                                    while (hukamnamaJsonReader.hasNext()) {
                                                                        name = hukamnamaJsonReader.nextName();
                                                                        if ("gurmukhi".equals(name)) {
                                                                            if (hukamnamaJsonReader.peek() != JsonToken.NULL) {
                                                                                punjabi_translation = hukamnamaJsonReader.nextString();
                                                                            } else {
                                                                                hukamnamaJsonReader.nextNull();
                                                                            }
                                                                        } else {
                                                                            hukamnamaJsonReader.skipValue();
                                                                        }
                                                                    }
                                                                    // Closes ss; then the loop goes on over the
                                                                    // remaining keys of pu.
                                                                    hukamnamaJsonReader.endObject();
                                                                } else {
                                                                    hukamnamaJsonReader.skipValue();
                                                                }
                                                            }
                                                        } else {
                                                            // Languages other than en and pu are skipped whole.
                                                            // The continue jumps past the endObject below, which
                                                            // must close only an object that was opened.
                                                            hukamnamaJsonReader.skipValue();
                                                            continue;
                                                        }
                                                    }
                                                    // Closes whichever of the en or pu objects was
                                                    // opened above.
                                                    hukamnamaJsonReader.endObject();
                                                }
                                            } else {
                                                // Verse-level keys other than verse and translation
                                                // are skipped. The continue avoids calling endObject
                                                // on an object that was never opened.
                                                hukamnamaJsonReader.skipValue();
                                                continue;
                                            }
                                        }
                                        // Closes the verse or translation object opened above.
                                        hukamnamaJsonReader.endObject();
                                    }
                                    // Added only after the verse object has been read to its end,
                                    // so a parse error inside a verse drops that verse.
                                    ContentLine line = new ContentLine(gurmukhi, translation, punjabi_translation);
                                    contentLines.add(line);
                                    hukamnamaJsonReader.endObject();
                                }
                                hukamnamaJsonReader.endArray();
                            } else {
                                hukamnamaJsonReader.skipValue();
                            }
                        }
                        hukamnamaJsonReader.endObject();
                    }
                    hukamnamaJsonReader.endArray(); // Finished shabads array
                } else {
                    // Inside date only the gregorian object is read; any other calendar is
                    // skipped.
                    if ("date".equals(name)) {
                        hukamnamaJsonReader.beginObject(); // Start date reading
                        while (hukamnamaJsonReader.hasNext()) {
                            name = hukamnamaJsonReader.nextName();

                            if ("gregorian".equals(name)) {
                                hukamnamaJsonReader.beginObject(); // Start greg date
                                while (hukamnamaJsonReader.hasNext()) {
                                    name = hukamnamaJsonReader.nextName();

                                    // The fields are read with nextString. The Android JsonReader
                                    // also returns a number token as its text, so both "5" and 5
                                    // work here.
                                    if ("month".equals(name)) {
                                        if (hukamnamaJsonReader.peek() != JsonToken.NULL) {
                                            monthString = hukamnamaJsonReader.nextString();
                                        } else {
                                            hukamnamaJsonReader.nextNull();
                                        }
                                    } else {
                                        if ("date".equals(name)) {
                                            if (hukamnamaJsonReader.peek() != JsonToken.NULL) {
                                                date = hukamnamaJsonReader.nextString();
                                            } else {
                                                hukamnamaJsonReader.nextNull();
                                            }
                                        } else {
                                            if ("year".equals(name)) {
                                                if (hukamnamaJsonReader.peek() != JsonToken.NULL) {
                                                    year = hukamnamaJsonReader.nextString();
                                                } else {
                                                    hukamnamaJsonReader.nextNull();
                                                }
                                            } else {
                                                hukamnamaJsonReader.skipValue();
                                            }
                                        }
                                    }
                                }
                                hukamnamaJsonReader.endObject(); // End greg date
                            } else {
                                hukamnamaJsonReader.skipValue();
                            }
                        }
                        hukamnamaJsonReader.endObject(); // Date reading done
                    } else {
                        hukamnamaJsonReader.skipValue();
                    }
                }
            }

            // Reached only when the whole document was read. An earlier failure lands in the catch
            // below, and contentLines then holds only the verses that were completed.
            hukamnamaJsonReader.endObject();
        } catch (Exception jsonException) {
            // Do nothing
        }

        // The zeros stay when parsing fails, so the description then shows 00 for that field.
        int dayOfMonth = 0;
        int gregorianMonth = 0;
        boolean dateValid = true;

        // Integer.valueOf throws on an empty or non-numeric string such as "" or "5th", which
        // marks the date invalid.
        try {
            dayOfMonth = Integer.valueOf(date);
        } catch (Exception ex) {
            dateValid = false;
        }

        try {
            gregorianMonth = Integer.valueOf(monthString);
        } catch (Exception ex) {
            dateValid = false;
        }

        // The page is valid only when both numbers parsed and at least one verse was read; the
        // year takes no part.
        if (dateValid && (0 != contentLines.size())) {
            dateValid = true;
        } else {
            dateValid = false;
        }

        // %02d pads to two digits, so day 5 and month 3 give "05-03-" followed by the year string
        // as received. The text carries a <br/> tag for HTML display.
        String description = String.format("Darbar Sahib, Amritsar<br/>Holy Hukmnama %02d-%02d-%s", dayOfMonth, gregorianMonth, year);

        return new Page(contentLines, description, dateValid);
    }
}
