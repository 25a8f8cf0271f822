/*
 * Tests the popup that shows the Hukamnama and the live shabad. The app builds a Page through a
 * provider, turns it into HTML and hands it to the WebView as a JavaScript call to insertAJAX,
 * with the HTML escaped inside a string literal. html() reads that literal back. runPage() runs
 * the bundled index.html script under Rhino with a stub document, to check that the page inserts
 * the same content and calls the bridge back. serve() stands in for services that return other
 * bodies.
 */
package in.gartatix.keertan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import in.gartatix.a.ShabadType;
import in.gartatix.c.Page;
import in.gartatix.c.Prefs;
import in.gartatix.comm.providers.HukamnamaProvider;
import in.gartatix.comm.providers.LiveShabadProvider;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class PageJobsTest extends JobTest {
    /**
     * The start of the HTML that is put in when a page cannot be built; the tests match it as a
     * prefix.
     */
    static final String ERROR = "<h1 class=\"hdg1\">ERROR OCCURED, RETRY LATER.";

    WebView webView() {
        return activity.popupPanel.getContentView().findViewById(R.id.wvMain);
    }

    /** The HTML that the popup handed to the page's insertAJAX, read back from the JavaScript literal. */
    String html() {
        // Waits up to 30 s for the last evaluated script to be an insertAJAX call. String.valueOf
        // turns a missing script into the text null, so startsWith does not throw.
        waitFor(() -> String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript()).startsWith("{insertAJAX("), 30000);
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("{insertAJAX('") && js.endsWith("');}"));
        // Cutting 13 characters removes {insertAJAX(' from the front, and cutting 4 removes '); }
        // from the end, leaving only the literal's body.
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(js.substring(13, js.length() - 4));
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        return m.appendTail(sb).toString();
    }

    /** Runs the page's own script on what the popup handed over, with the popup's bridge as "_", as the WebView does; gives the content put in. */
    String runPage() throws Exception {
        String page;
        try (java.io.InputStream in = activity.getAssets().open("html/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Fetches the object the popup registered as "_" and its initDocument method, and wraps
        // the call in a Runnable so the script can invoke it as a plain Java object. setAccessible
        // lets reflection call it even if the bridge class is not public.
        Object bridge = shadowOf(webView()).getJavascriptInterface("_");
        java.lang.reflect.Method initDocument = bridge.getClass().getMethod("initDocument");
        initDocument.setAccessible(true);
        Runnable callInitDocument = () -> {
            try {
                initDocument.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "bridge", Context.javaToJS(callInitDocument, scope));
            // The script runs with window as the global scope and a document whose getElementById
            // returns the content object only for 'content'; _.initDocument calls the bridge. The
            // page's first script block runs next, then the app's last insertAJAX call, and the
            // value returned is content.innerHTML.
            return Context.toString(cx.evaluateString(scope, "var window = this, content = {}, _ = {initDocument: function () { bridge.run(); }};"
                    + " var document = {getElementById: function (id) { return id == 'content' ? content : null; }};"
                    + page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>"))
                    + shadowOf(webView()).getLastEvaluatedJavascript() + " content.innerHTML", "index.html", 1, null));
        } finally {
            Context.exit();
        }
    }

    void openHukamnamaFromTheMenu() {
        activity.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu == activity.menu && shadowOf(menu).isShowing());
        activity.onMenuItemClick(menu.getMenu().findItem(R.id.miHukmnama));
        idle(100);
    }

    /** Serves one fixed body on this machine, as a service with other content would. */
    static HttpServer serve(String body) throws Exception {
        // Port 0 picks a free port, which is read back with getAddress, and every path answers 200
        // with the same UTF-8 body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void hukamnamaPageShowsTodaysShabad() throws Exception {
        launch();
        openHukamnamaFromTheMenu();
        assertTrue(activity.popupPanel.isShowing());
        LocalDate today = LocalDate.now();
        String html = html();
        // The title carries today's date as day-month-year, with day and month padded to two
        // digits, so day 5 of month 12 reads 05-12 followed by the year.
        assertTrue(html, html.startsWith(String.format("<h1 class=\"hdg1\">Darbar Sahib, Amritsar<br/>Holy Hukmnama %02d-%02d-%d</h1><hr class=\"sep\"/>",
                today.getDayOfMonth(), today.getMonthValue(), today.getYear())));
        assertTrue(html, html.contains("<div class=\"line\"><div class=\"bani\">ਸੋਚੈ ਸੋਚਿ ਨ ਹੋਵਈ ਜੇ ਸੋਚੀ ਲਖ ਵਾਰ ॥</div>"
                + "<div class=\"trans_eng\">By thinking, He cannot be reduced to thought, even by thinking hundreds of thousands of times.</div>"
                + "<div class=\"trans_pun\">ਲੱਖਾਂ ਵਾਰੀ ਸੋਚਣ ਨਾਲ ਵੀ ਉਹ ਸੋਚ ਵਿਚ ਨਹੀਂ ਆਉਂਦਾ।</div></div>"));
        // Splitting on the marker gives one more piece than there are markers, so this means three
        // lines.
        assertEquals(3, html.split("class=\"line\"").length - 1);

        View progress = activity.popupPanel.getContentView().findViewById(R.id.pb_web_view);
        // The progress bar stays up until the page script calls initDocument back through the
        // bridge. runPage makes that call, and the bar hides once the looper runs.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(html, runPage());
        idle(100);
        assertEquals(View.GONE, progress.getVisibility());

        // The nav_d button saves the Hukamnama as the mode that the favourite page button opens.
        activity.popupPanel.getContentView().findViewById(R.id.nav_d).performClick();
        assertEquals(ShabadType.HUKMNAMA.getCode(), Prefs.getPrefs(activity).getInt(activity.getString(R.string.shared_pref_grender_mode), -1));

        activity.onMenuItemClick(activity.menu.getMenu().findItem(R.id.miCurrentShabd));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Seems un-available."));
    }

    @Test
    public void hukamnamaServiceDownShowsTheErrorAfterOneRetry() {
        // Nothing listens on port 1, so the hukamnama request fails. At least 1 s passing between
        // the click and the error shows that a retry waits before giving up.
        System.setProperty("keertan.hukamnama.url", "http://127.0.0.1:1/v2/hukamnamas/today");
        launch();
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.btn_menu_fav_page).performClick();
        idle(100);
        assertTrue(html().startsWith(ERROR));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void liveShabadPageReadsTheBrokerAndTheSearchService() throws Exception {
        launch();
        // Saving CURRENTSHABAD as the mode makes the favourite page button open the live shabad
        // instead of the Hukamnama.
        Prefs.getPrefs(activity).edit().putInt(activity.getString(R.string.shared_pref_grender_mode), ShabadType.CURRENTSHABAD.getCode()).apply();
        activity.findViewById(R.id.btn_menu_fav_page).performClick();
        idle(100);
        String html = html();
        assertTrue(html, html.startsWith("<h1 class=\"hdg1\">Darbar Sahib, Amritsar<br/>Live Shabad</h1>"));
        // Angle brackets from the search service's text reach the HTML escaped as &lt; and &gt;.
        assertTrue(html, html.contains("<div class=\"bani2\">&lt;&gt; siq nwmu krqw purKu inrBau inrvYru&nbsp;]</div>"));
        assertTrue(html, html.contains("<div class=\"line\"><div class=\"bani2\">Awid scu jugwid scu&nbsp;]</div>"
                + "<div class=\"trans_eng\">True In The Primal Beginning. True Throughout The Ages.</div>"));
        // Three verses are shown in all.
        assertEquals(3, html.split("class=\"bani2\"").length - 1);
        assertEquals(html, runPage());
        idle(100);
        View progress = activity.popupPanel.getContentView().findViewById(R.id.pb_web_view);
        assertEquals(View.GONE, progress.getVisibility());
        View reload = activity.popupPanel.getContentView().findViewById(R.id.nav_b);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // After a live page loads, nav_b shows as a reload button with the sync icon.
        assertEquals(android.R.drawable.ic_popup_sync,
                shadowOf(((com.google.android.material.floatingactionbutton.FloatingActionButton) reload).getDrawable()).getCreatedFromResId());

        // An empty broker message makes the next read fail. Reload first clears the page with
        // javascript:clear(), shows the progress bar, and then hands over the error page.
        standIns.broker.publish(new byte[0]);
        reload.performClick();
        assertEquals("javascript:clear()", shadowOf(webView()).getLastLoadedUrl());
        idle(100);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript()).contains("ERROR"), 30000);
        assertTrue(runPage().startsWith(ERROR));
        idle(100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void pageRulesDatesNullFieldsSearchCropAndEscaping() throws Exception {
        // The body has null gurmukhi fields and an English translation containing an apostrophe,
        // angle brackets, an ampersand, double quotes, a backslash and a newline. The null fields
        // become empty strings, and the date parts give day 05 and month 12 in the title.
        HttpServer server = serve("{\"shabads\": [{\"verses\": [{\"verse\": {\"gurmukhi\": null},"
                + " \"translation\": {\"en\": {\"bdb\": \"It's <b> & \\\"so\\\"\\\\\\n\"}, \"pu\": {\"ss\": {\"gurmukhi\": null}}}}]}],"
                + " \"date\": {\"gregorian\": {\"month\": 12, \"date\": 5, \"year\": 2026}}}");
        try {
            System.setProperty("keertan.hukamnama.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Page page = new HukamnamaProvider().getPage();
            assertTrue(page.isValid());
            assertEquals("Darbar Sahib, Amritsar<br/>Holy Hukmnama 05-12-2026", page.getTitle());
            assertEquals("", page.getLines().get(0).getBani());
            assertEquals("", page.getLines().get(0).getTransPun());

            launch();
            activity.findViewById(R.id.btn_menu_fav_page).performClick();
            idle(100);
            // In the HTML those characters are entity-escaped, while the backslash and newline
            // stay as text. The literal has no raw double quote, newline or doubled backslash, and
            // its only single quote is the closing one, so the content cannot end the JavaScript
            // string early.
            assertTrue(html().contains("<div class=\"trans_eng\">It&#39;s &lt;b&gt; &amp; &quot;so&quot;\\\n</div>"));
            String literal = shadowOf(webView()).getLastEvaluatedJavascript().substring(13);
            assertEquals(literal.indexOf('\''), literal.length() - 4);
            assertFalse(literal.contains("\"") || literal.contains("\n") || literal.contains("\\\\"));
        } finally {
            server.stop(0);
        }
        // A null month makes the page invalid even though a verse is present.
        server = serve("{\"shabads\": [{\"verses\": [{\"verse\": {\"gurmukhi\": \"x\"}}]}], \"date\": {\"gregorian\": {\"month\": null}}}");
        try {
            System.setProperty("keertan.hukamnama.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertFalse(new HukamnamaProvider().getPage().isValid());
        } finally {
            server.stop(0);
        }

        standIns.broker.publish("{\"pg\": \"2\"}".getBytes(StandardCharsets.UTF_8));
        Page live = new LiveShabadProvider().getPage();
        assertTrue(live.isValid());
        assertEquals(1, live.getLines().size());
        assertEquals("hukmI hovin Awkwr hukmu n kihAw jweI&nbsp;]", live.getLines().get(0).getBani());
        standIns.broker.publish("{\"pg\": \"\"}".getBytes(StandardCharsets.UTF_8));
        assertFalse(new LiveShabadProvider().getPage().isValid());
        standIns.broker.publish("{\"pg\": \"2\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("keertan.search.url", "http://127.0.0.1:1/?q=");
        assertFalse(new LiveShabadProvider().getPage().isValid());

        // fromCode maps 1 and 7 to their types and an unknown code such as -2 to NONE.
        assertEquals(ShabadType.NONE, ShabadType.fromCode(-2));
        assertEquals(ShabadType.HUKMNAMA, ShabadType.fromCode(1));
        assertEquals(ShabadType.CURRENTSHABAD, ShabadType.fromCode(7));
    }
}
