/*
 * Edits a new circle region: a radius and a choice between pixel and Q units. The caller shows the
 * dialog, then reads isCanceled, getRadius and isQUnit once it is hidden. Showing it resets the
 * canceled flag. Cancel and closing the window set the flag, while Ok only hides the dialog, so
 * the flag distinguishes the two outcomes.
 */
package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.comete.swing.BooleanComboBox;
import fr.ixsario.comete.swing.Spinner;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.JAnchoredDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CircleEditionDialog extends JAnchoredDialog implements ICancelable {

    private static final long serialVersionUID = 2253382580135492973L;

    protected boolean canceled;
    protected MessageManager messageManager;

    protected JLabel radiusLabel;
    protected Spinner radiusSpinner;
    protected BooleanComboBox qComboBox;

    protected JButton okButton;
    protected JButton cancelButton;

    public CircleEditionDialog(Window owner, MessageManager messageManager) {
        super(owner, messageManager.getMessage("ImPro.Image.CircleRoi.New"), true);
        // Closing the window is routed through cancel() so it counts as a cancellation rather than
        // an accepted value.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setIconImage(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.CircleRoi").getImage());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        // Must be set before initComponents, which reads every label from it.
        this.messageManager = messageManager;
        initComponents();
    }

    protected void initComponents() {
        radiusLabel = new JLabel(messageManager.getMessage("ImPro.Image.CircleRoi.Radius"));
        radiusSpinner = new Spinner();
        // The radius ranges from 0 to Float.MAX_VALUE in steps of 0.5 and starts at 0.
        radiusSpinner.setMinimum(0.0);
        radiusSpinner.setMaximum(Float.MAX_VALUE);
        radiusSpinner.setStep(0.5);
        radiusSpinner.setNumberValue(Double.valueOf(0));
        qComboBox = new BooleanComboBox();
        // Entry 0 is the pixel mode and entry 1 the Q mode; selecting index 0 makes pixel the
        // default.
        qComboBox.setDisplayedList(new String[] {
                messageManager.getMessage("ImPro.View.Mode.Pixel.Text"),
                messageManager.getMessage("ImPro.View.Mode.Q.Text") });
        qComboBox.setSelectedIndex(0);

        okButton = new JButton(messageManager.getMessage("ImPro.OK"));
        okButton.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Ok"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The canceled flag is left as false, as setVisible(true) set it, so hiding here
                // reads as accepted.
                setVisible(false);
            }
        });
        cancelButton = new JButton(messageManager.getMessage("ImPro.Cancel"));
        cancelButton.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(okButton, BorderLayout.WEST);
        buttonPanel.add(cancelButton, BorderLayout.EAST);

        mainPanel.add(radiusLabel, BorderLayout.WEST);
        mainPanel.add(radiusSpinner, BorderLayout.CENTER);
        mainPanel.add(qComboBox, BorderLayout.EAST);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    public boolean isQUnit() {
        return qComboBox.isSelected();
    }

    /**
     * Any failure reading the spinner, such as a null number value, yields NaN, so callers should
     * test with Double.isNaN.
     */
    public double getRadius() {
        double radius;
        try {
            radius = radiusSpinner.getNumberValue().doubleValue();
        } catch (Exception e) {
            radius = Double.NaN;
        }
        return radius;
    }

    protected void cancel() {
        // The flag is set before hiding so code waiting on setVisible(true) already sees it.
        setCanceled(true);
        setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // The flag is reset only when showing; hiding keeps whatever cancel or Ok left.
        if (visible) {
            setCanceled(false);
        }
        super.setVisible(visible);
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
