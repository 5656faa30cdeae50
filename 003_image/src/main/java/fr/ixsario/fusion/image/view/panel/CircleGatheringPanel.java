/*
 * Panel for the deprecated circle-gathering operation that adds a pixel-split check box to the
 * inherited top panel. apply fetches the CircleGatheringCalculator from the operation manager and
 * runs circleGathering on the given mis. It passes the normalisation state and factor from
 * normalizationPanel, the check box state and SigmaType.MAX. The calculator's global-result flag
 * is switched off for the run and then restored.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.plugin.operation.CircleGathering;
import fr.ixsario.fusion.image.processor.operation.CircleGatheringCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.awt.BorderLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * A Panel to use {@link CircleGathering}
 */
@Deprecated
public class CircleGatheringPanel extends AbstractCircleGatheringPanel {

    private static final long serialVersionUID = 5085120398997635393L;

    /**
     * Created in initMiddlePanel and unselected by default; apply reads it on each run.
     */
    protected JCheckBox pixelSplitCheckBox;

    public CircleGatheringPanel(final String applicationId, final MessageManager messageManager) {
        super(applicationId, messageManager);
    }

    @Override
    protected void initMiddlePanel() {
        super.initMiddlePanel();
        pixelSplitCheckBox = new JCheckBox(messageManager.getMessage("ImPro.View.Edit.CircleGathering.PixelSplit"));
        pixelSplitCheckBox.setSelected(false);
        pixelSplitCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        // The check box sits at the west edge of the inherited topPanel.
        topPanel.add(pixelSplitCheckBox, BorderLayout.WEST);
    }

    @Override
    public void apply(final String[] mis) {
        final OperationManager operationManager = getOperationManager();
        if (operationManager != null) {
            final CircleGatheringCalculator calculator = (CircleGatheringCalculator) operationManager
                    .getCalculator(CircleGathering.class);
            if (calculator != null) {
                // The previous flag is saved so the finally block can restore it, even when the
                // calculation throws.
                final boolean wasGlobal = calculator.isMakeGlobalResult();
                calculator.setMakeGlobalResult(false);
                try {
                    calculator.circleGathering(normalizationPanel.isNormalized(), true, mis, normalizationPanel
                            .getAppliedFactor(), pixelSplitCheckBox.isSelected(), SigmaType.MAX);
                }
                catch (final NumericalComputingException e) {
                    // The failure is logged at SEVERE under the application-id logger and not
                    // rethrown, so the caller gets no signal.
                    Logger.getLogger(getApplicationId()).log(Level.SEVERE, e.getMessage());
                }
                finally {
                    calculator.setMakeGlobalResult(wasGlobal);
                }
            }
        }
    }

    @Override
    protected String[] getConcernedProperties() {
        // Property names come straight from the calculator, so the panel and the calculator check
        // the same set.
        return CircleGatheringCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    protected String getOperationName() {
        return getTitle();
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.CirclesGathering");
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("ImPro.Operation.CirclesGathering");
    }

}
