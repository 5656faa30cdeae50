// Stand-in for the outside library fr.ixsario.lib.project (date helpers): written from its callers.
package fr.ixsario.lib.project.date;

/**
 * Date and duration helpers.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * Appends a duration in readable form, like <code>1h 02mn 03s 004ms</code>.
     *
     * @param builder The builder to append to (a new one when <code>null</code>)
     * @param elapsedMillis The duration, in milliseconds
     * @return The builder
     */
    public static StringBuilder elapsedTimeToStringBuilder(StringBuilder builder, long elapsedMillis) {
        StringBuilder result = builder == null ? new StringBuilder() : builder;
        long time = elapsedMillis;
        if (time < 0) {
            result.append('-');
            time = -time;
        }
        long ms = time % 1000;
        long s = (time / 1000) % 60;
        long mn = (time / 60000) % 60;
        long h = (time / 3600000) % 24;
        long d = time / 86400000;
        boolean started = false;
        if (d > 0) {
            result.append(d).append("d ");
            started = true;
        }
        if (started || (h > 0)) {
            result.append(h).append("h ");
            started = true;
        }
        if (started || (mn > 0)) {
            result.append(started ? String.format("%02d", mn) : String.valueOf(mn)).append("mn ");
            started = true;
        }
        if (started || (s > 0)) {
            result.append(started ? String.format("%02d", s) : String.valueOf(s)).append("s ");
            started = true;
        }
        result.append(started ? String.format("%03d", ms) : String.valueOf(ms)).append("ms");
        return result;
    }

    /**
     * Appends a text then a duration in readable form.
     *
     * @param text The text written before the duration
     * @param elapsedMillis The duration, in milliseconds (e.g. an <code>AtomicLong</code> counter)
     * @param builder The builder to append to (a new one when <code>null</code>)
     * @return The builder
     */
    public static StringBuilder elapsedTimeToStringBuilder(String text, Number elapsedMillis, StringBuilder builder) {
        StringBuilder result = builder == null ? new StringBuilder() : builder;
        if (text != null) {
            result.append(text);
        }
        return elapsedTimeToStringBuilder(result, elapsedMillis == null ? 0 : elapsedMillis.longValue());
    }

}
