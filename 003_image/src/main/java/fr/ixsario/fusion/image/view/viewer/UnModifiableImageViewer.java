package fr.ixsario.fusion.image.view.viewer;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.chart.axis.view.AbstractAxisView;
import fr.ixsario.comete.swing.image.util.ij.roi.DualProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.Focus595RoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.LineProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.ZoomRoiGenerator;
import fr.ixsario.fusion.view.component.StateFocusTextField;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * An implementation of {@link ImageViewer} that is not editable.
 */
public class UnModifiableImageViewer extends ImageViewer {

    private static final long serialVersionUID = 5733712357539242678L;

    protected JPanel axisPanel;
    protected JPanel xAxisPanel;
    protected JLabel xAxisFormatLabel;
    protected StateFocusTextField xAxisFormatField;
    protected JPanel yAxisPanel;
    protected JLabel yAxisFormatLabel;
    protected StateFocusTextField yAxisFormatField;

    protected final MessageManager messageManager;

    /**
     * Relies on super() having already built imageView, popupMenu and the selection, import and
     * export menus, which are all changed below. The axis format fields go above the image, then
     * settings actions and menus are removed so the viewer stays read-only.
     */
    public UnModifiableImageViewer(MessageManager messageManager) {
        super();
        this.messageManager = messageManager;

        // create panels that allow to edit axis formats
        axisPanel = new JPanel(new VerticalFlowLayout(SwingConstants.CENTER, 10, 5));
        // Not opaque, so the viewer's own background shows behind the axis panels.
        axisPanel.setOpaque(false);

        // set up X Axis panel
        xAxisPanel = new JPanel(new BorderLayout(5, 5));
        xAxisPanel.setOpaque(false);
        xAxisFormatLabel = generateAxisFormatLabel("ImPro.Image.Axis.X");
        xAxisFormatField = generateAxisFormatField(true);
        xAxisPanel.add(xAxisFormatLabel, BorderLayout.WEST);
        xAxisPanel.add(xAxisFormatField, BorderLayout.CENTER);

        // set up Y Axis panel
        yAxisPanel = new JPanel(new BorderLayout(5, 5));
        yAxisFormatLabel = generateAxisFormatLabel("ImPro.Image.Axis.Z");
        yAxisFormatField = generateAxisFormatField(false);
        yAxisPanel.add(yAxisFormatLabel, BorderLayout.WEST);
        yAxisPanel.setOpaque(false);
        yAxisPanel.add(yAxisFormatField, BorderLayout.CENTER);

        axisPanel.add(xAxisPanel);
        axisPanel.add(yAxisPanel);

        imageView.add(axisPanel, BorderLayout.NORTH);
        // When the axis panel changes size, the image view is laid out and repainted again so the
        // image area follows the new height of the NORTH component.
        axisPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                axisPanel.revalidate();
                imageView.revalidate();
                imageView.repaint();
            }
        });

        // Settings cannot be saved or loaded, and selection, import and export are no longer
        // reachable from the popup menu. setEditable(false) comes last.
        getAction("SaveSettings").setEnabled(false);
        getAction("LoadSettings").setEnabled(false);
        popupMenu.remove(selectionMenu);
        popupMenu.remove(importMenu);
        popupMenu.remove(exportMenu);
        setEditable(false);
    }

    protected boolean isChangeRoiModeAtInitilization() {
        return false;
    }

    /**
     * Only these four generators are registered. A null name makes the generator use its default
     * name.
     */
    protected void registerRoiGenerators() {
        // there are only four roi generators available
        // Zoom
        registerRoiGenerator(new ZoomRoiGenerator(null, // No intitialization of the name
                                                            // to take the default value
                MESSAGES.getString("ImageJViewer.Action.ZoomMode.Tooltip")));
        // Contrast 5-95
        registerRoiGenerator(new Focus595RoiGenerator(null, // No intitialization of the name
                                                            // to take the default value
                MESSAGES.getString("ImageJViewer.Action.Contrast.5-95.Tooltip")));
        // LineProfile
        registerRoiGenerator(new LineProfileRoiGenerator(MESSAGES
                .getString("ImageJViewer.Action.LineProfileMode.Text"),
                MESSAGES.getString("ImageJViewer.Action.LineProfileMode.Tooltip"), this));
        // DualProfile
        // Modes Profiles
        registerRoiGenerator(new DualProfileRoiGenerator(MESSAGES
                .getString("ImageJViewer.Action.DualProfile.Text"),
                MESSAGES.getString("ImageJViewer.Action.DualProfile.Tooltip"), this));
    }

    /**
     * Generates a label whose text is the message of the format key, filled with the message of the
     * value key
     *
     * @param formatKey
     *            The key of the format message
     * @param valueKey
     *            The key of the value message (e.g "X Axis" for the X
     *            axis)
     * @return A {@link JLabel}
     */
    protected JLabel generateLabel(String formatKey, String valueKey) {
        // The format message must hold a placeholder for the value message: "%s format" with "X
        // Axis" gives "X Axis format". A malformed format makes String.format throw.
        return new JLabel(String.format(messageManager.getMessage(formatKey), messageManager
                .getMessage(valueKey)));
    }

    /**
     * Generates the label that indicates the X/Y axis format
     *
     * @param axisKey The value of the axis
     * @return A {@link JLabel}
     */
    protected JLabel generateAxisFormatLabel(String axisKey) {
        return generateLabel("ImPro.Image.Axis.Format", axisKey);
    }

    /**
     * Generates the {@link StateFocusTextField} that allows users to edit axis format
     *
     * @param x Whether the target field corresponds to the X axis or the
     *            Y axis
     * @return A {@link StateFocusTextField}
     */
    protected StateFocusTextField generateAxisFormatField(boolean x) {
        // The field starts empty, and its valid value tracks the last format that was applied.
        final StateFocusTextField textField = new StateFocusTextField(messageManager);
        textField.setNoValueText("");
        textField.setValidValue("");
        textField.setColumns(20);
        textField.setToolTipText(messageManager.getMessage("ImPro.Image.Axis.Format.Help"));
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The axis is read when the user validates, not when the field is built. A null
                // axis makes the entered text be ignored.
                AbstractAxisView o = x ? xAxis : yAxis;
                if (o != null) {
                    String format = textField.getText();
                    textField.setValidValue(format);
                    setAxisFormat(o, format);
                }
            }
        });
        return textField;
    }

    /**
     * Overridden with no body, so none of the inherited action menu set-up runs.
     */
    protected void initActionMenu() {

    }

    /**
     * Overridden with no body, so none of the inherited colour menu set-up runs.
     */
    protected void initColorMenu() {

    }
}
