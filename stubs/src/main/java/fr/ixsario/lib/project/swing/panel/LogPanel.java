// Stand-in for the outside library fr.ixsario.lib.project (Swing panels): written from its callers.
package fr.ixsario.lib.project.swing.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A panel that shows the <code>java.util.logging</code> records published to its
 * {@link #getHandler() handler} (to attach to the loggers to show), one line each, colored by level,
 * with clear, save and save as buttons. It keeps the last {@link #MAX_RECORDS} records.
 */
public class LogPanel extends JPanel {

    private static final long serialVersionUID = -2744700232367962946L;

    /** The number of records kept. */
    public static final int MAX_RECORDS = 5000;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final List<LogRecord> records;
    private final Handler handler;
    private final SimpleFormatter formatter;
    /** The component that shows the records. */
    protected final JTextPane logArea;
    /** The scroll pane of {@link #logArea}. */
    protected final JScrollPane logScrollPane;
    /** The panel of the buttons (shown only when the panel was built with buttons). */
    protected final JPanel buttonPanel;
    /** Clears the log. */
    protected final JButton clearButton;
    /** Saves the log in the last chosen file. */
    protected final JButton saveButton;
    /** Saves the log in a file to choose. */
    protected final JButton saveAsButton;
    private boolean logFirst;
    private boolean publishDate;
    private File saveFile;

    /**
     * A log panel with no button.
     */
    public LogPanel() {
        this(false);
    }

    /**
     * @param withButtons Whether the clear, save and save as buttons are shown
     */
    public LogPanel(boolean withButtons) {
        super(new BorderLayout());
        records = new ArrayList<LogRecord>();
        formatter = new SimpleFormatter();
        handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if ((record != null) && isLoggable(record)) {
                    addRecord(record);
                }
            }

            @Override
            public void flush() {
                // records are shown as they come
            }

            @Override
            public void close() {
                // nothing to release
            }
        };
        handler.setLevel(Level.ALL);
        logArea = new JTextPane();
        logArea.setEditable(false);
        logScrollPane = new JScrollPane(logArea);
        clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
        saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save(false);
            }
        });
        saveAsButton = new JButton("Save as...");
        saveAsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save(true);
            }
        });
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(false);
        buttonPanel.add(clearButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(saveAsButton);
        buttonPanel.setVisible(withButtons);
        add(logScrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * @return The handler to add to the loggers whose records this panel shows
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Adds a record to the log (on the event dispatch thread).
     *
     * @param record The record
     */
    protected void addRecord(final LogRecord record) {
        synchronized (records) {
            records.add(record);
            if (records.size() > MAX_RECORDS) {
                records.remove(0);
            }
        }
        if (SwingUtilities.isEventDispatchThread()) {
            if (accept(record)) {
                appendRecord(record);
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (accept(record)) {
                        appendRecord(record);
                    }
                }
            });
        }
    }

    /**
     * @param record A record
     * @return Whether it is shown (all are, in this class)
     */
    protected boolean accept(LogRecord record) {
        return true;
    }

    /**
     * @return A copy of the kept records, oldest first
     */
    public List<LogRecord> getRecords() {
        synchronized (records) {
            return new ArrayList<LogRecord>(records);
        }
    }

    /**
     * Shows again every kept record that {@link #accept(LogRecord)} accepts.
     */
    public void refresh() {
        logArea.setText("");
        for (LogRecord record : getRecords()) {
            if (accept(record)) {
                appendRecord(record);
            }
        }
    }

    /**
     * @param record A record
     * @return Its text, as shown
     */
    protected String formatRecord(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        if (publishDate) {
            builder.append(new SimpleDateFormat(DATE_FORMAT).format(new Date(record.getMillis()))).append(' ');
        }
        builder.append('[').append(record.getLevel().getName()).append("] ");
        String message = formatter.formatMessage(record);
        if (message != null) {
            builder.append(message);
        }
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringWriter writer = new StringWriter();
            thrown.printStackTrace(new PrintWriter(writer));
            builder.append('\n').append(writer.toString().trim());
        }
        return builder.toString();
    }

    /**
     * @param level A level
     * @return The color its records are shown in
     */
    protected Color getLevelColor(Level level) {
        Color color;
        int value = level == null ? Level.INFO.intValue() : level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            color = Color.RED.darker();
        } else if (value >= Level.WARNING.intValue()) {
            color = new Color(200, 100, 0);
        } else if (value >= Level.INFO.intValue()) {
            color = logArea.getForeground();
        } else {
            color = Color.GRAY;
        }
        return color;
    }

    private void appendRecord(LogRecord record) {
        StyledDocument document = logArea.getStyledDocument();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setForeground(attributes, getLevelColor(record.getLevel()));
        String text = formatRecord(record) + "\n";
        try {
            if (logFirst) {
                document.insertString(0, text, attributes);
                logArea.setCaretPosition(0);
            } else {
                document.insertString(document.getLength(), text, attributes);
                logArea.setCaretPosition(document.getLength());
            }
        } catch (BadLocationException e) {
            // can't happen: positions come from the document
        }
    }

    /**
     * Removes every record and clears the shown log. The clear button does it, then notifies its
     * listeners.
     */
    public void clear() {
        synchronized (records) {
            records.clear();
        }
        logArea.setText("");
    }

    /**
     * @param listener A listener notified when the clear button is used
     */
    public void addClearButtonListener(ActionListener listener) {
        clearButton.addActionListener(listener);
    }

    public void removeClearButtonListener(ActionListener listener) {
        clearButton.removeActionListener(listener);
    }

    public void setClearText(String text) {
        clearButton.setText(text);
    }

    public void setSaveText(String text) {
        saveButton.setText(text);
    }

    public void setSaveAsText(String text) {
        saveAsButton.setText(text);
    }

    /**
     * @param logFirst Whether the newest record is shown first (at the top)
     */
    public void setLogFirst(boolean logFirst) {
        if (this.logFirst != logFirst) {
            this.logFirst = logFirst;
            refresh();
        }
    }

    public boolean isLogFirst() {
        return logFirst;
    }

    /**
     * @param publishDate Whether each record is shown with its date
     */
    public void setPublishDate(boolean publishDate) {
        if (this.publishDate != publishDate) {
            this.publishDate = publishDate;
            refresh();
        }
    }

    public boolean isPublishDate() {
        return publishDate;
    }

    /**
     * @return The shown log text
     */
    public String getLogText() {
        return logArea.getText();
    }

    /**
     * Writes the shown log into a file.
     *
     * @param file The file
     * @throws IOException When the file can't be written
     */
    public void saveToFile(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            writer.write(getLogText());
        }
    }

    /**
     * Saves the log, asking for the file when none was chosen yet or when <code>ask</code>.
     *
     * @param ask Whether to ask for the file
     */
    protected void save(boolean ask) {
        File file = saveFile;
        if (ask || (file == null)) {
            JFileChooser chooser = new JFileChooser();
            if (file != null) {
                chooser.setSelectedFile(file);
            }
            file = chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        }
        if (file != null) {
            try {
                saveToFile(file);
                saveFile = file;
            } catch (IOException e) {
                Logger.getLogger(getErrorLoggerName()).log(Level.SEVERE, "Failed to save log in " + file, e);
            }
        }
    }

    /**
     * @return The name of the logger that receives this panel's own errors
     */
    protected String getErrorLoggerName() {
        return getClass().getName();
    }

    /**
     * @return The components that hold the log and its buttons, for subclasses that lay them out
     *         elsewhere
     */
    protected JComponent getLogComponent() {
        return logScrollPane;
    }

}
