/*
 * Extends the image export by appending key=value notes after the image block. Callers pass maps
 * to setDataMaps before exporting. The parent's export then calls writeTail after the scale line;
 * writeTail merges every map into one ordered map and splits it into successive note lines,
 * keeping each line's counted text within NOTE_LENGTH characters. writeNote writes each of those
 * lines to the same writer.
 */
package fr.ixsario.fusion.util;

import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An {@link IgorImageExporter} that notably writes some data in file notes
 */
public class IgorDataExporter extends IgorImageExporter {

    /**
     * Kept exactly as given to setDataMaps and read only in writeTail, so the maps must be set
     * before the export call for notes to appear; null means no notes are written.
     */
    private Map<String, ?>[] dataMaps;

    protected static final String NOTE_START = "X Note ";
    protected static final String DATA_START = ", \"";
    protected static final String DATA_END = "\"";
    /**
     * This Java literal is two characters, a backslash followed by r, placed between entries
     * inside one note.
     */
    protected static final String DATA_SEPARATOR = "\\r";
    /**
     * Character budget for one note line, counting the header, every key=value and each separator,
     * but not the closing quote.
     */
    protected static final int NOTE_LENGTH = 400;

    /**
     * Constructor
     * 
     * @param applicationId The ID associated to current application
     */
    public IgorDataExporter(String applicationId) {
        super(applicationId);
    }

    /**
     * Kind of a setter for all data {@link Map}s
     * 
     * @param dataMaps The data {@link Map}s
     */
    public void setDataMaps(Map<String, ?>... dataMaps) {
        this.dataMaps = dataMaps;
    }

    @Override
    protected void writeTail(OutputStreamWriter fileWriter, String experimentName) throws Exception {
        super.writeTail(fileWriter, experimentName);
        Map<String, ?>[] notes = dataMaps;
        if (notes != null) {
            // Merging keeps first-seen key order: a key found in several maps stays in its first
            // position but takes the value from the last map. Values become text through
            // String.valueOf, so a null value is written as null.
            Map<String, String> notesToWrite = new LinkedHashMap<String, String>();
            for (Map<String, ?> note : notes) {
                if (!note.isEmpty()) {
                    for (Map.Entry<String, ?> entry : note.entrySet()) {
                        notesToWrite.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            Map<String, String> currentNote = new LinkedHashMap<String, String>();
            StringBuilder sizeChecker = generateNodeStringBuilder(experimentName);
            for (Map.Entry<String, String> entry : notesToWrite.entrySet()) {
                sizeChecker.append(entry.getKey()).append("=").append(entry.getValue())
                        .append(DATA_SEPARATOR);
                // Example: experiment scan gives a 14-character header, and entry a=1 plus its
                // separator adds 5, for a total of 19, so the entry joins the current note.
                if (sizeChecker.length() <= NOTE_LENGTH) {
                    currentNote.put(entry.getKey(), entry.getValue());
                } else {
                    // Over budget, so the counter restarts with a fresh header and the entries
                    // that fit are flushed first. An entry that is longer than the budget on its
                    // own still ends up alone in a note above 400 characters, because the next
                    // entry then overflows and flushes it.
                    sizeChecker = generateNodeStringBuilder(experimentName);
                    if (!currentNote.isEmpty()) {
                        writeNote(fileWriter, experimentName, currentNote);
                        currentNote.clear();
                    }
                    // the entry that did not fit starts the next note
                    sizeChecker.append(entry.getKey()).append("=").append(entry.getValue())
                            .append(DATA_SEPARATOR);
                    currentNote.put(entry.getKey(), entry.getValue());
                }
            }
            // Writes the last partial note; it is skipped when no entries were merged at all.
            if (!currentNote.isEmpty()) {
                writeNote(fileWriter, experimentName, currentNote);
            }
        }
    }

    protected StringBuilder generateNodeStringBuilder(String experimentName) {
        StringBuilder builder = new StringBuilder();
        builder.append(NOTE_START).append(experimentName).append(DATA_START);
        return builder;
    }

    /**
     * Writes one line: the header, then entries joined by DATA_SEPARATOR, then the closing quote
     * and a line separator after the last entry. An empty map would leave only the header, which
     * writeTail avoids by checking for emptiness first.
     */
    protected void writeNote(OutputStreamWriter fileWriter, String experimentName,
            Map<String, String> note) throws Exception {
        fileWriter.write(NOTE_START);
        fileWriter.write(experimentName);
        fileWriter.write(DATA_START);
        int size = note.size();
        int currentSize = 0;
        for (Map.Entry<String, String> entry : note.entrySet()) {
            fileWriter.write(entry.getKey());
            fileWriter.write("=");
            fileWriter.write(entry.getValue());
            if (++currentSize < size) {
                fileWriter.write(DATA_SEPARATOR);
            } else {
                fileWriter.write(DATA_END);
                fileWriter.write(System.getProperty("line.separator"));
                fileWriter.flush();
            }
        }
    }
}
