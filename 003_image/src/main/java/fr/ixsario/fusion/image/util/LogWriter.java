/*
 * Routes text written through a Writer into a java.util.logging Logger at a fixed level. In
 * progressive mode each write is logged at once as its own record, skipping bare newline strings.
 * Otherwise text collects in the StringWriter buffer, and flush logs it, preceded by the optional
 * prefix, as one record. Callers in buffered mode must call flush to get any output.
 */
package fr.ixsario.fusion.image.util;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriter extends StringWriter {

    private static final String STRING = "\n";

    private final Logger logger;
    private final Level level;
    /**
     * Holds the prefix followed by pending text during flush; prefixLength marks where to cut it
     * back.
     */
    private final StringBuilder builder;
    private final int prefixLength;
    private final boolean progressiveLogging;

    public LogWriter(Logger logger, Level level, String prefix, boolean progressiveLogging) {
        super();
        this.logger = logger;
        this.level = level;
        if (prefix == null) {
            builder = new StringBuilder();
        } else {
            builder = new StringBuilder(prefix);
        }
        prefixLength = builder.length();
        this.progressiveLogging = progressiveLogging;
    }

    public LogWriter(int initialSize, Logger logger, Level level, String prefix, boolean progressiveLogging) {
        super(initialSize);
        this.logger = logger;
        this.level = level;
        if (prefix == null) {
            builder = new StringBuilder();
        } else {
            builder = new StringBuilder(prefix);
        }
        prefixLength = builder.length();
        this.progressiveLogging = progressiveLogging;
    }

    @Override
    public void write(String str) {
        if (progressiveLogging) {
            // We assume in this section that STRING equals "\n".
            if (logger != null && level != null && !STRING.equals(str)) {
                logger.log(level, str);
            }
        } else {
            super.write(str);
        }
    }

    @Override
    public void write(String str, int off, int len) {
        if (progressiveLogging) {
            // Both range overloads turn their slice into a String and go through write(String), so
            // the newline filter and null checks apply to them too; e.g. off 2, len 3 on "abcdef"
            // logs "cde".
            write(str.substring(off, off + len));
        } else {
            super.write(str, off, len);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        if (progressiveLogging) {
            write(new String(cbuf, off, len));
        } else {
            super.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() {
        super.flush();
        // Buffered mode logs the prefix plus all text written since the last flush as a single record. Nothing
        // is logged when no text follows the prefix, or when logger or level is null.
        if (!progressiveLogging) {
            builder.append(toString());
            if (logger != null && level != null && builder.length() != prefixLength) {
                logger.log(level, builder.toString());
            }
            // Resetting to the prefix and clearing the StringWriter buffer keeps the next flush
            // from logging the same text twice.
            builder.setLength(prefixLength);
            getBuffer().setLength(0);
        }

    }
}
