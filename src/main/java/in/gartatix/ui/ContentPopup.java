/*
 * Popup that shows a hukamnama or the current shabad in a WebView running a local HTML page.
 * loadContent clears the page and shows the progress bar. A worker thread then fetches a Page from
 * the provider that renderMode selects, builds HTML-escaped markup and sends it through the
 * Handler. handleMessage, running on the Handler's thread, passes the markup to the page's
 * insertAJAX function as an escaped JavaScript string, and the page's initDocument call through
 * the bridge hides the progress bar. show picks the mode before loading, falling back to the mode
 * stored with the nav_d button.
 */
package in.gartatix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.gartatix.a.ShabadType;
import in.gartatix.b.PageProvider;
import in.gartatix.c.ContentLine;
import in.gartatix.c.Page;
import in.gartatix.c.Prefs;
import in.gartatix.comm.providers.HukamnamaProvider;
import in.gartatix.comm.providers.LiveShabadProvider;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

import java.util.List;

public class ContentPopup extends PopupWindow implements Handler.Callback, View.OnClickListener {
    /**
     * The handler is bound to the looper of the thread that builds the popup; handleMessage and
     * the bridge's progress-bar work run there.
     */
    Handler handler;
    ProgressBar progressBar;
    WebView webView;

    /**
     * Written by applyRenderMode and read once per load by the worker thread.
     */
    ShabadType renderMode;

    public ContentPopup(Context ctx) {
        // The context must be a MainActivity, or the cast fails.
        super(((MainActivity)ctx).getLayoutInflater().inflate(R.layout.popup_webview, null));

        View c = getContentView();

        // onClick acts only on nav_b and nav_d; applyRenderMode hides nav_a and nav_e in every
        // mode it accepts.
        c.findViewById(R.id.nav_a).setOnClickListener(this);
        c.findViewById(R.id.nav_b).setOnClickListener(this);
        c.findViewById(R.id.nav_d).setOnClickListener(this);
        c.findViewById(R.id.nav_e).setOnClickListener(this);

        progressBar = c.findViewById(R.id.pb_web_view);
        webView = c.findViewById(R.id.wvMain);

        webView.setBackgroundColor(ctx.getColor(R.color.gray_custom_background));
        webView.setLongClickable(false);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);

        // Page scripts reach JsBridge as the global "_". Only its @JavascriptInterface methods are
        // exposed, and WebView calls them on a background thread, not the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "_");

        // A plain WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // The page loads asynchronously. Its initDocument call, made once insertAJAX has put the
        // content in, is what hides the progress bar.
        webView.loadUrl("file:///android_asset/html/index.html");

        handler = new Handler(this);
    }

    void loadContent() {
        // clear content and display progress bar
        webView.loadUrl("javascript:clear()");
        progressBar.setVisibility(View.VISIBLE);

        // The posted task runs on the handler's thread and only starts the worker, so the fetch
        // never blocks that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        // Read once, so the provider and the layout of its lines are of one mode.
                        final ShabadType mode = renderMode;

                        PageProvider p;

                        switch (mode) {
                            case CURRENTSHABAD:
                                p = new LiveShabadProvider();
                                break;
                            default:
                                p = new HukamnamaProvider();
                                break;
                        }

                        // The fetch blocks the worker thread. An invalid page gets one retry after
                        // a one-second pause, and a second failure produces the error heading
                        // instead of content.
                        Page page = p.getPage();

                        if (! page.isValid()) {
                            try { Thread.sleep(1000); } catch (InterruptedException ignored) { }

                            page = p.getPage();
                        }

                        StringBuilder sb = new StringBuilder();

                        if (page.isValid()) {
                            List<ContentLine> lines = page.getLines();

                            // All provider text is HTML-encoded before being concatenated into
                            // markup, but for the providers' own: the title's <br/> and the bani's
                            // &nbsp;.
                            sb.append("<h1 class=\"hdg1\">")
                                    .append(htmlText(page.getTitle()).replace("&lt;br/&gt;", "<br/>"))
                                    .append("</h1><hr class=\"sep\"/>");

                            String clsBani;

                            for (ContentLine line : lines) {
                                // Only the mode decides the bani class: bani2 for the current
                                // shabad and bani for everything else.
                                switch (mode) {
                                    case CURRENTSHABAD:
                                        clsBani = "<div class=\"line\"><div class=\"bani2\">";
                                        break;
                                    default:
                                        clsBani = "<div class=\"line\"><div class=\"bani\">";
                                        break;
                                }

                                sb.append(clsBani)
                                        .append(htmlText(line.getBani()).replace("&amp;nbsp;", "&nbsp;"))
                                        .append("</div><div class=\"trans_eng\">")
                                        .append(htmlText(line.getTransEng()))
                                        .append("</div><div class=\"trans_pun\">")
                                        .append(htmlText(line.getTransPun()))
                                        .append("</div></div>");
                            }
                        }
                        else {
                            sb.append("<h1 class=\"hdg1\">ERROR OCCURED, RETRY LATER. COULD BE AN INTERNET PROBLEM. IF THE ERROR PERSISTS, WRITE AN EMAIL TO US.</h1>");
                        }

                        // Apostrophes become the &#39; entity before jsString escapes the whole
                        // string for a JavaScript literal.
                        message.obj = sb.toString().replace("'", "&#39;");

                        // Delivers the markup to handleMessage on the handler's thread; the worker
                        // never touches the WebView.
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });
    }

    public void show(View v, int gravity, int x, int y, ShabadType renderMode) {
        showAtLocation(v, gravity, x, y);

        // NONE means the stored mode is used, with HUKMNAMA's code as the default when none is
        // saved. Only the parameter is replaced here, not the field.
        if (ShabadType.NONE == renderMode) {
            Context context = getContentView().getContext();
            SharedPreferences prefs = Prefs.getPrefs(context);

            renderMode = ShabadType.fromCode(
                    prefs.getInt(context.getString(R.string.shared_pref_grender_mode), ShabadType.HUKMNAMA.getCode())
            );
        }

        // The mode is applied before loading because the worker reads the field to choose the
        // provider.
        applyRenderMode(renderMode);
        loadContent();
    }

    void applyRenderMode(ShabadType renderMode) {
        this.renderMode = renderMode;

        FloatingActionButton nAButton = getContentView().findViewById(R.id.nav_a);
        FloatingActionButton nBButton = getContentView().findViewById(R.id.nav_b);
        FloatingActionButton nEButton = getContentView().findViewById(R.id.nav_e);

        // Only HUKMNAMA and CURRENTSHABAD are accepted. The current shabad also gets a visible
        // sync button, nav_b, which reloads the content.
        switch (renderMode) {
            case HUKMNAMA:
                nAButton.hide();
                nBButton.hide();
                break;
            case CURRENTSHABAD:
                nAButton.hide();
                nBButton.setImageResource(android.R.drawable.ic_popup_sync);
                nBButton.show();
                break;
            default:
                // should never be here
                throw new UnsupportedOperationException();
        }

        nEButton.hide();
    }

    @Override
    public boolean handleMessage(Message message) {
        // The markup is embedded as a quoted JavaScript literal inside a block and evaluated with
        // no result callback; returning true marks the message as handled.
        webView.evaluateJavascript("{insertAJAX(" + jsString(String.valueOf(message.obj)) + ");}", null);

        return true;
    }

    /**
     * null becomes the text "null", and <, >, &, ' and " become entities. A title "A<br/>B"
     * therefore becomes "A&lt;br/&gt;B" before the caller restores the break.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds a single-quoted JavaScript literal. Backslash, both quote marks, control characters
     * below 0x20 and the two line-separator characters are written as six-character unicode
     * escapes (a newline becomes backslash-u-000a), so the text cannot end the literal or the
     * line.
     */
    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else {
                sb.append(c);
            }
        }

        return sb.append('\'').toString();
    }

    @Override
    public void onClick(View view) {
        // nav_b reloads in the current mode, and nav_d stores the current mode's code as the mode
        // show uses when it is passed NONE. Other ids are ignored.
        int vId = view.getId();

        switch (vId) {
            case R.id.nav_b:
                loadContent();
                break;
            case R.id.nav_d:
                Context context = getContentView().getContext();

                Prefs.getPrefs(context).edit()
                        .putInt(context.getString(R.string.shared_pref_grender_mode), renderMode.getCode())
                        .apply();
                break;
        }
    }

    private final class JsBridge {
        @JavascriptInterface
        public void showToast(String message) {
        }

        @JavascriptInterface
        public void initDocument() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
