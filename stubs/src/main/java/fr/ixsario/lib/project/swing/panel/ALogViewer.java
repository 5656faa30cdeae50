// Stand-in for the outside library fr.ixsario.lib.project (Swing panels): written from its callers.
package fr.ixsario.lib.project.swing.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.Icons;

/**
 * A {@link LogPanel} with a management panel beside the log, to filter the records shown by level
 * and by text, and to clear or save the log. Subclasses tune it through the hooks
 * {@link #buildComponents()}, {@link #layoutManagmentPanel()}, {@link #addTextFilter()},
 * {@link #addButtons()}, {@link #getLogComponentPreferredSplitProportion()} and
 * {@link #getPreferredSplitManagement()}.
 * <p>
 * Levels are chosen among the logback levels; a <code>java.util.logging</code> record is shown
 * when its level, read as a logback level (SEVERE: ERROR, WARNING: WARN, INFO and CONFIG: INFO,
 * FINE: DEBUG, below: TRACE), is at least the chosen one. The logback events of the application's
 * logger are shown too, as records of the matching level (ERROR: SEVERE, WARN: WARNING, INFO: INFO,
 * DEBUG: FINE, TRACE: FINEST).
 * </p>
 */
public abstract class ALogViewer extends LogPanel {

    private static final long serialVersionUID = -1564316616744124990L;

    /**
     * Where the log and the management panel stand.
     */
    public enum SplitManagement {
        /** Log on the left, management panel on the right. */
        LEFT_RIGHT,
        /** Log on the right, management panel on the left. */
        RIGHT_LEFT,
        /** Log on top, management panel below. */
        TOP_BOTTOM,
        /** Log below, management panel on top. */
        BOTTOM_TOP
    }

    /** The levels to choose from. */
    protected static final Level[] LEVELS = { Level.ALL, Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN,
            Level.ERROR, Level.OFF };

    /** The id of the application whose logger receives this viewer's own errors. */
    protected final String applicationId;
    /** Gives the texts (may be <code>null</code>). */
    protected final MessageManager messageManager;
    /** Gives the icons (may be <code>null</code>). */
    protected final Icons icons;
    /** The panel of the filters and buttons. */
    protected JPanel managementPanel;
    /** The scroll pane of {@link #managementPanel}. */
    protected JScrollPane managementScrollPane;
    /** The lowest level shown. */
    protected JComboBox<Level> levelComboBox;
    /** The text the shown records contain (ignoring case). */
    protected JTextField textFilterField;
    /** The split between the log and the management panel. */
    protected JSplitPane splitPane;

    /**
     * @param applicationId The id of the application whose logger receives this viewer's errors
     * @param messageManager Gives the texts (may be <code>null</code>)
     * @param icons Gives the icons (may be <code>null</code>)
     */
    public ALogViewer(String applicationId, MessageManager messageManager, Icons icons) {
        super(false);
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.icons = icons;
        buildComponents();
        layoutManagmentPanel();
        layoutViewer();
        if ((applicationId != null) && (LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
                @Override
                protected void append(ILoggingEvent event) {
                    getHandler().publish(toRecord(event));
                }
            };
            appender.setContext(context);
            appender.start();
            context.getLogger(applicationId).addAppender(appender);
        }
    }

    /**
     * @param applicationId The id of the application whose logger receives this viewer's errors
     */
    public ALogViewer(String applicationId) {
        this(applicationId, null, null);
    }

    /**
     * @param key A message key
     * @param defaultText The text used without message manager
     * @return The text
     */
    protected String getText(String key, String defaultText) {
        String text = messageManager == null ? key : messageManager.getMessage(key);
        return (text == null) || text.equals(key) ? defaultText : text;
    }

    @Override
    protected String getErrorLoggerName() {
        return applicationId == null ? super.getErrorLoggerName() : applicationId;
    }

    /**
     * Builds the management components.
     */
    protected void buildComponents() {
        managementPanel = new JPanel();
        managementScrollPane = new JScrollPane(managementPanel);
        levelComboBox = new JComboBox<Level>(LEVELS);
        levelComboBox.setSelectedItem(Level.INFO);
        levelComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        textFilterField = new JTextField(15);
        textFilterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refresh();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refresh();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refresh();
            }
        });
        setClearText(getText("LogViewer.Clear", clearButton.getText()));
        setSaveText(getText("LogViewer.Save", saveButton.getText()));
        setSaveAsText(getText("LogViewer.SaveAs", saveAsButton.getText()));
    }

    /**
     * Lays the management panel out: level and text filters, then buttons.
     */
    protected void layoutManagmentPanel() {
        managementPanel.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 5, 5));
        addTextFilter();
        addButtons();
    }

    /**
     * Adds the level and text filters to the management panel.
     */
    protected void addTextFilter() {
        managementPanel.add(new JLabel(getText("LogViewer.Level", "Level")));
        managementPanel.add(levelComboBox);
        managementPanel.add(new JLabel(getText("LogViewer.Filter", "Filter")));
        managementPanel.add(textFilterField);
    }

    /**
     * Adds the clear, save and save as buttons to the management panel.
     */
    protected void addButtons() {
        for (JButton button : new JButton[] { clearButton, saveButton, saveAsButton }) {
            buttonPanel.remove(button);
            managementPanel.add(button);
        }
    }

    /**
     * @return The part of the split the log takes, from 0 to 1
     */
    protected double getLogComponentPreferredSplitProportion() {
        return 0.8;
    }

    /**
     * @return Where the log and the management panel stand
     */
    protected SplitManagement getPreferredSplitManagement() {
        return SplitManagement.TOP_BOTTOM;
    }

    /**
     * Puts the log and the management panel in a split pane.
     */
    protected void layoutViewer() {
        SplitManagement management = getPreferredSplitManagement();
        if (management == null) {
            management = SplitManagement.TOP_BOTTOM;
        }
        double proportion = getLogComponentPreferredSplitProportion();
        boolean horizontal = (management == SplitManagement.LEFT_RIGHT) || (management == SplitManagement.RIGHT_LEFT);
        boolean logFirstInSplit = (management == SplitManagement.LEFT_RIGHT)
                || (management == SplitManagement.TOP_BOTTOM);
        remove(logScrollPane);
        remove(buttonPanel);
        splitPane = new JSplitPane(horizontal ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                logFirstInSplit ? logScrollPane : managementScrollPane,
                logFirstInSplit ? managementScrollPane : logScrollPane);
        splitPane.setOneTouchExpandable(true);
        double weight = logFirstInSplit ? proportion : 1 - proportion;
        splitPane.setResizeWeight(Math.max(0, Math.min(1, weight)));
        add(splitPane, BorderLayout.CENTER);
        refresh();
    }

    /**
     * @param level A <code>java.util.logging</code> level
     * @return The matching logback level
     */
    protected static Level toLogbackLevel(java.util.logging.Level level) {
        Level result;
        int value = level == null ? java.util.logging.Level.INFO.intValue() : level.intValue();
        if (value == java.util.logging.Level.OFF.intValue()) {
            result = Level.OFF;
        } else if (value >= java.util.logging.Level.SEVERE.intValue()) {
            result = Level.ERROR;
        } else if (value >= java.util.logging.Level.WARNING.intValue()) {
            result = Level.WARN;
        } else if (value >= java.util.logging.Level.CONFIG.intValue()) {
            result = Level.INFO;
        } else if (value >= java.util.logging.Level.FINE.intValue()) {
            result = Level.DEBUG;
        } else {
            result = Level.TRACE;
        }
        return result;
    }

    /**
     * @param event A logback event
     * @return The <code>java.util.logging</code> record of the matching level, with its message,
     *         date and exception
     */
    protected static LogRecord toRecord(ILoggingEvent event) {
        java.util.logging.Level level;
        int value = event.getLevel().toInt();
        if (value >= Level.ERROR_INT) {
            level = java.util.logging.Level.SEVERE;
        } else if (value >= Level.WARN_INT) {
            level = java.util.logging.Level.WARNING;
        } else if (value >= Level.INFO_INT) {
            level = java.util.logging.Level.INFO;
        } else if (value >= Level.DEBUG_INT) {
            level = java.util.logging.Level.FINE;
        } else {
            level = java.util.logging.Level.FINEST;
        }
        LogRecord record = new LogRecord(level, event.getFormattedMessage());
        record.setMillis(event.getTimeStamp());
        record.setLoggerName(event.getLoggerName());
        IThrowableProxy thrown = event.getThrowableProxy();
        if (thrown instanceof ThrowableProxy) {
            record.setThrown(((ThrowableProxy) thrown).getThrowable());
        }
        return record;
    }

    @Override
    protected boolean accept(LogRecord record) {
        boolean accept = true;
        if (levelComboBox != null) {
            Object selected = levelComboBox.getSelectedItem();
            if (selected instanceof Level) {
                accept = toLogbackLevel(record.getLevel()).isGreaterOrEqual((Level) selected);
            }
        }
        if (accept && (textFilterField != null)) {
            String filter = textFilterField.getText();
            if ((filter != null) && !filter.trim().isEmpty()) {
                accept = formatRecord(record).toLowerCase().contains(filter.trim().toLowerCase());
            }
        }
        return accept;
    }

}
