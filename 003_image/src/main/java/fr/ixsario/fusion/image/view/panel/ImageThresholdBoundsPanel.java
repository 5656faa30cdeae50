/*
 * Builds a threshold bounds panel for image thresholding that adds a replacement-type combo for
 * each bound to the inherited min and max labels and text fields. The constructor right-aligns the
 * inherited labels, creates the two LimitType combos, then lays everything out on a four-column
 * grid. When bounds are sent, an ImageThresholdProcessor receives both numeric bounds plus the two
 * selected LimitType values, and any other processor gets the superclass handling. getPluginClass
 * ties the panel to the ImageThreshold plugin, and the title and icon share one message key.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.plugin.AbstractThresholdPlugin;
import fr.ixsario.fusion.image.plugin.image.ImageThreshold;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.fusion.image.processor.image.ImageThresholdProcessor;
import fr.ixsario.fusion.image.processor.image.ImageThresholdProcessor.LimitType;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.renderer.LimitTypeRenderer;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ImageThresholdBoundsPanel extends AbstractThresholdBoundsPanel {

    private static final long serialVersionUID = 2934253182692008882L;

    /**
     * Label and combo for the lower bound's LimitType; together with the upper pair they form the
     * second grid row, under the min and max fields.
     */
    protected final JLabel lowerLimitTypeLabel;
    protected final JComboBox<LimitType> lowerLimitTypeCombo;
    protected final JLabel upperLimitTypeLabel;
    protected final JComboBox<LimitType> upperLimitTypeCombo;

    public ImageThresholdBoundsPanel(String applicationId, MessageManager messageManager, LimitType minLimitType,
	    LimitType maxLimitType) {
	super(applicationId, messageManager, false);

	// Right alignment matches the two new labels, so all four labels sit against the field to
	// their right.
	minLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	maxLabel.setHorizontalAlignment(SwingConstants.RIGHT);

	lowerLimitTypeLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.View.Edit.Threshold.Min.ReplaceType"), //$NON-NLS-1$
		SwingConstants.RIGHT);
	lowerLimitTypeCombo = generateLimitTypeCombo(minLimitType);
	upperLimitTypeLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.View.Edit.Threshold.Max.ReplaceType"), //$NON-NLS-1$
		SwingConstants.RIGHT);
	upperLimitTypeCombo = generateLimitTypeCombo(maxLimitType);

	// Runs last because the override adds the four components created just above; called earlier,
	// it would pass null components to add, which throws.
	layoutComponents();
    }

    /**
     * Builds a combo listing every LimitType constant in declaration order, shown through
     * LimitTypeRenderer with the panel's message manager. A null select keeps the combo's default
     * selection, which for a non-empty item array is the first constant; otherwise the given
     * constant is selected.
     */
    protected JComboBox<LimitType> generateLimitTypeCombo(LimitType select) {
	JComboBox<LimitType> combo = new JComboBox<>(LimitType.values());
	combo.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	if (select != null) {
	    combo.setSelectedItem(select);
	}
	combo.setRenderer(new LimitTypeRenderer(messageManager));
	return combo;
    }

    @Override
    protected void layoutComponents() {
	// Grid of four columns: label, field, label, field. Row 0 holds min and max, row 1 the lower
	// and upper limit types, and row 2 a glue cell. Labels carry weightx 0 and fields 0.5, so
	// extra width goes to the field columns rather than the labels.
	setLayout(new GridBagLayout());
	GridBagConstraints minLabelConstraints;
	GridBagConstraints minTextFieldConstraints;
	GridBagConstraints maxLabelConstraints;
	GridBagConstraints maxTextFieldConstraints;
	GridBagConstraints lowerLimitTypeLabelConstraints;
	GridBagConstraints lowerLimitTypeComboConstraints;
	GridBagConstraints upperLimitTypeLabelConstraints;
	GridBagConstraints upperLimitTypeComboConstraints;
	GridBagConstraints glueConstraints;
	int row = 0;

	minLabelConstraints = new GridBagConstraints();
	minLabelConstraints.fill = GridBagConstraints.BOTH;
	minLabelConstraints.gridx = 0;
	minLabelConstraints.gridy = row;
	minLabelConstraints.weightx = 0;
	minLabelConstraints.weighty = 0;
	// Row 0 gets a 5-pixel top margin and row 1 a 5-pixel bottom margin, so the two rows sit
	// together inside a shared outer gap.
	minLabelConstraints.insets = new Insets(5, 5, 0, 5);
	add(minLabel, minLabelConstraints);

	minTextFieldConstraints = new GridBagConstraints();
	minTextFieldConstraints.fill = GridBagConstraints.BOTH;
	minTextFieldConstraints.gridx = 1;
	minTextFieldConstraints.gridy = row;
	minTextFieldConstraints.weightx = 0.5;
	minTextFieldConstraints.weighty = 0;
	minTextFieldConstraints.insets = new Insets(5, 0, 0, 5);
	add(minTextField, minTextFieldConstraints);

	maxLabelConstraints = new GridBagConstraints();
	maxLabelConstraints.fill = GridBagConstraints.BOTH;
	maxLabelConstraints.gridx = 2;
	maxLabelConstraints.gridy = row;
	maxLabelConstraints.weightx = 0;
	maxLabelConstraints.weighty = 0;
	// The extra left inset of 10 separates the min pair from the max pair.
	maxLabelConstraints.insets = new Insets(5, 10, 0, 5);
	add(maxLabel, maxLabelConstraints);

	maxTextFieldConstraints = new GridBagConstraints();
	maxTextFieldConstraints.fill = GridBagConstraints.BOTH;
	maxTextFieldConstraints.gridx = 3;
	// Post-increment: this cell still uses row 0, and the cells that follow move to row 1.
	maxTextFieldConstraints.gridy = row++;
	maxTextFieldConstraints.weightx = 0.5;
	maxTextFieldConstraints.weighty = 0;
	maxTextFieldConstraints.insets = new Insets(5, 0, 0, 5);
	add(maxTextField, maxTextFieldConstraints);

	lowerLimitTypeLabelConstraints = new GridBagConstraints();
	lowerLimitTypeLabelConstraints.fill = GridBagConstraints.BOTH;
	lowerLimitTypeLabelConstraints.gridx = 0;
	lowerLimitTypeLabelConstraints.gridy = row;
	lowerLimitTypeLabelConstraints.weightx = 0;
	lowerLimitTypeLabelConstraints.weighty = 0;
	lowerLimitTypeLabelConstraints.insets = new Insets(0, 5, 5, 5);
	add(lowerLimitTypeLabel, lowerLimitTypeLabelConstraints);

	lowerLimitTypeComboConstraints = new GridBagConstraints();
	lowerLimitTypeComboConstraints.fill = GridBagConstraints.BOTH;
	lowerLimitTypeComboConstraints.gridx = 1;
	lowerLimitTypeComboConstraints.gridy = row;
	lowerLimitTypeComboConstraints.weightx = 0.5;
	lowerLimitTypeComboConstraints.weighty = 0;
	lowerLimitTypeComboConstraints.insets = new Insets(0, 0, 5, 5);
	add(lowerLimitTypeCombo, lowerLimitTypeComboConstraints);

	upperLimitTypeLabelConstraints = new GridBagConstraints();
	upperLimitTypeLabelConstraints.fill = GridBagConstraints.BOTH;
	upperLimitTypeLabelConstraints.gridx = 2;
	upperLimitTypeLabelConstraints.gridy = row;
	upperLimitTypeLabelConstraints.weightx = 0;
	upperLimitTypeLabelConstraints.weighty = 0;
	upperLimitTypeLabelConstraints.insets = new Insets(0, 10, 5, 5);
	add(upperLimitTypeLabel, upperLimitTypeLabelConstraints);

	upperLimitTypeComboConstraints = new GridBagConstraints();
	upperLimitTypeComboConstraints.fill = GridBagConstraints.BOTH;
	upperLimitTypeComboConstraints.gridx = 3;
	upperLimitTypeComboConstraints.gridy = row++;
	upperLimitTypeComboConstraints.weightx = 0.5;
	upperLimitTypeComboConstraints.weighty = 0;
	upperLimitTypeComboConstraints.insets = new Insets(0, 0, 5, 5);
	add(upperLimitTypeCombo, upperLimitTypeComboConstraints);

	// The glue spans the remaining columns and rows with weight 1 in both directions; since every
	// other cell has weighty 0, it takes all leftover height and the two rows stay at the top.
	glueConstraints = new GridBagConstraints();
	glueConstraints.fill = GridBagConstraints.BOTH;
	glueConstraints.gridx = 0;
	glueConstraints.gridy = row++;
	glueConstraints.weightx = 1;
	glueConstraints.weighty = 1;
	glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
	glueConstraints.gridheight = GridBagConstraints.REMAINDER;
	add(Box.createGlue(), glueConstraints);
    }

    @Override
    protected Class<? extends AbstractThresholdPlugin> getPluginClass() {
	return ImageThreshold.class;
    }

    @Override
    public Icon getIcon() {
	return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Threshlod"); //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Image.Threshlod"); //$NON-NLS-1$
    }

    /**
     * Only ImageThresholdProcessor accepts limit types. Both combo selections are read at call
     * time, so the user's current choice is what gets applied.
     */
    @Override
    protected void transmitBounds(double minValue, double maxValue, IThresholdProcessor processor) {
	if (processor instanceof ImageThresholdProcessor) {
	    ImageThresholdProcessor thresholdProcessor = (ImageThresholdProcessor) processor;
	    LimitType minType = (LimitType) lowerLimitTypeCombo.getSelectedItem();
	    LimitType maxType = (LimitType) upperLimitTypeCombo.getSelectedItem();
	    thresholdProcessor.threshold(minValue, maxValue, minType, maxType);
	} else {
	    super.transmitBounds(minValue, maxValue, processor);
	}
    }

}
