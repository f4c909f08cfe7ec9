package errors;

import android.content.Context;

import com.fenrivel.halovpnpro.R;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONException;

import com.google.gson.JsonSyntaxException;

/**
 * Maps request failures to a message the user can read. HttpRequest shows the raw exception text
 * when find() returns null (or in test-device mode).
 */
public final class ErrorMapper {

    /** One known failure type and its message. */
    public static final class Entry {
        public final Class<? extends Throwable> type;
        public final int messageId;

        public Entry(Class<? extends Throwable> type, int messageId) {
            this.type = type;
            this.messageId = messageId;
        }

        public String message(Context context) {
            return context.getString(messageId);
        }
    }

    private static final ErrorMapper INSTANCE = new ErrorMapper();

    private final List<Entry> entries = new ArrayList<>();

    private ErrorMapper() {
        entries.add(new Entry(UnknownHostException.class, R.string.error_network_unavailable));
        entries.add(new Entry(ConnectException.class, R.string.error_network_unavailable));
        entries.add(new Entry(SocketTimeoutException.class, R.string.error_network_timeout));
        entries.add(new Entry(SSLException.class, R.string.error_network_secure));
        entries.add(new Entry(JSONException.class, R.string.error_data_format));
        entries.add(new Entry(JsonSyntaxException.class, R.string.error_data_format));
    }

    public static ErrorMapper get() {
        return INSTANCE;
    }

    /** The entry for the throwable's type, or null when it is not a known failure. */
    public Entry find(Throwable throwable) {
        for (Entry entry : entries) {
            if (entry.type.isInstance(throwable)) {
                return entry;
            }
        }
        return null;
    }
}
