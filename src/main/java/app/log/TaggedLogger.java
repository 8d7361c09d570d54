/*
 * Logger that writes to android.util.Log under one tag, putting a bracketed prefix before each
 * message. The constructor builds the prefix and fixes the lowest loggable level once, so later
 * changes to the tag's log level are not seen. Only debug checks that level; info, warn and error
 * always log.
 */
package app.log;

import android.util.Log;

import java.util.Locale;

import com.google.android.gms.common.internal.GmsLogger;

public class TaggedLogger {
    private final String messagePrefix;
    private final String tag;
    private final int minLevel;
    private final GmsLogger logWrapper;

    /**
     * Initialize a logger with a {@code tag}, prepending strings to each log
     * message.
     * 
     * @param tag
     *            the tag to consult {@link android.util.Log#isLoggable(String, int)}
     * @param messagePrefixes
     *            comma-separated prefixes to prepend to each message, enclosed
     *            in brackets
     */
    public TaggedLogger(String tag, String... messagePrefixes) {
        int len = messagePrefixes.length;
        if (len == 0) {
            this.messagePrefix = "";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < len; i++) {
                String messagePrefix = messagePrefixes[i];
                // The length is 1 right after '[', so commas go only between items: ("A", "B")
                // gives "[A,B] ", and an empty first prefix adds no comma, as ("", "B") gives "[B]
                // ".
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(messagePrefix);
            }
            sb.append("] ");
            this.messagePrefix = sb.toString();
        }

        this.tag = tag;
        logWrapper = new GmsLogger(tag);
        int minLevel = Log.VERBOSE;
        // Climbs from VERBOSE to the first level isLoggable accepts; if none is accepted, it ends
        // at ASSERT + 1, and isLoggable then returns false for every level.
        while (minLevel <= Log.ASSERT && !Log.isLoggable(tag, minLevel)) {
            ++minLevel;
        }
        this.minLevel = minLevel;
    }

    public void debug(String msg, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(msg, args));
        }
    }

    public void error(String msg, Object... args) {
        Log.e(tag, formatMessage(msg, args));
    }

    protected String formatMessage(String msg, Object... args) {
        if (args != null && args.length > 0) {
            // Formats only when arguments are given, so a message with a literal '%' and no
            // arguments is not passed to String.format; Locale.US keeps the number formatting
            // fixed.
            msg = String.format(Locale.US, msg, args);
        }
        return this.messagePrefix.concat(msg);
    }

    public void info(String msg, Object... args) {
        Log.i(tag, formatMessage(msg, args));
    }

    public boolean isLoggable(int level) {
        return minLevel <= level;
    }

    public void warn(String msg, Object... args) {
        Log.w(tag, formatMessage(msg, args));
    }

}
