package app.util;

import android.text.Html;
import android.text.Spanned;

public abstract class HtmlUtils {

    public static Spanned fromHtml(String html) {
        if (html == null) {
            // return an empty spannable if the html is null
            html = "";
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
