// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): precision edition panel.
package fr.ixsario.comete.swing.chart.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a precision (an integer amount of the smallest unit, e.g. milliseconds). In time scale, a
 * unit combo shows it in the smallest unit or in the larger one (maxPrecisionUnit times larger, e.g.
 * seconds).
 */
public class PrecisionPanel extends JPanel {

    private static final long serialVersionUID = -4590436014783013562L;

    /**
     * Told when the precision changes.
     */
    public static interface PrecisionPanelListener extends EventListener {
        public void precisionPanelChanged(PrecisionPanelEvent event);
    }

    /**
     * A precision change.
     */
    public static class PrecisionPanelEvent extends EventObject {

        private static final long serialVersionUID = 3385120648471350571L;

        private final int precision;

        public PrecisionPanelEvent(PrecisionPanel source, int precision) {
            super(source);
            this.precision = precision;
        }

        public int getPrecision() {
            return precision;
        }
    }

    protected final List<PrecisionPanelListener> listeners;
    protected final JLabel titleLabel;
    protected final JTextField textField;
    protected final JComboBox<String> unitCombo;
    protected volatile int precision;
    protected volatile int maxPrecisionUnit;
    protected volatile boolean timeScale;

    public PrecisionPanel() {
        super(new BorderLayout(5, 0));
        listeners = new CopyOnWriteArrayList<PrecisionPanelListener>();
        titleLabel = new JLabel();
        textField = new JTextField(5);
        unitCombo = new JComboBox<String>(new String[] { "ms", "s" });
        maxPrecisionUnit = 1000;
        add(titleLabel, BorderLayout.WEST);
        add(textField, BorderLayout.CENTER);
        add(unitCombo, BorderLayout.EAST);
        unitCombo.setVisible(false);
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                readText();
            }
        });
        unitCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateText();
            }
        });
        updateText();
    }

    protected boolean isLargeUnit() {
        return timeScale && (unitCombo.getSelectedIndex() == 1);
    }

    protected void updateText() {
        if (isLargeUnit()) {
            textField.setText(Double.toString((double) precision / maxPrecisionUnit));
        } else {
            textField.setText(Integer.toString(precision));
        }
    }

    protected void readText() {
        try {
            double typed = Double.parseDouble(textField.getText().trim().replace(',', '.'));
            int newPrecision = (int) Math.round(isLargeUnit() ? typed * maxPrecisionUnit : typed);
            if (newPrecision >= 0) {
                setPrecision(newPrecision);
                PrecisionPanelEvent event = new PrecisionPanelEvent(this, newPrecision);
                for (PrecisionPanelListener listener : listeners) {
                    listener.precisionPanelChanged(event);
                }
            } else {
                updateText();
            }
        } catch (NumberFormatException e) {
            updateText();
        }
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
        updateText();
    }

    public void setMaxPrecisionUnit(int maxPrecisionUnit) {
        this.maxPrecisionUnit = Math.max(1, maxPrecisionUnit);
        updateText();
    }

    public void setTimeScale(boolean timeScale) {
        this.timeScale = timeScale;
        unitCombo.setVisible(timeScale);
        updateText();
    }

    public void setTimePrecisionTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * @param names The names of the small and of the large unit
     */
    public void setTimePrecisionNames(String[] names) {
        if ((names != null) && (names.length > 1)) {
            int selected = unitCombo.getSelectedIndex();
            unitCombo.removeAllItems();
            unitCombo.addItem(names[0]);
            unitCombo.addItem(names[1]);
            unitCombo.setSelectedIndex(Math.max(0, selected));
        }
    }

    public void setTextColumns(int columns) {
        textField.setColumns(columns);
    }

    /**
     * @param fonts The fonts of the title, the text field and the unit combo (<code>null</code>
     *            keeps a font)
     */
    public void setFonts(Font[] fonts) {
        if (fonts != null) {
            java.awt.Component[] components = { titleLabel, textField, unitCombo };
            for (int i = 0; (i < fonts.length) && (i < components.length); i++) {
                if (fonts[i] != null) {
                    components[i].setFont(fonts[i]);
                }
            }
        }
    }

    public void setDefaultTooltip(String tooltip) {
        setToolTipText(tooltip);
        textField.setToolTipText(tooltip);
        unitCombo.setToolTipText(tooltip);
    }

    public void addPrecisionPanelListener(PrecisionPanelListener listener) {
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePrecisionPanelListener(PrecisionPanelListener listener) {
        listeners.remove(listener);
    }
}
