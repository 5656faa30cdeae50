/*
 * Adds a map operation to the image toolbar whose work is done by a Regrid2DCalculator; doRun
 * itself does nothing. createProcessor builds that calculator from the operation manager resolved
 * for the current viewer. That manager is the one found by the superclass, or else the one given
 * at construction. createComponent returns a panel with a button driving a MapImagesAction and a
 * "Global Map" checkbox. Toggling the box, and calls to notifyPlugin, look up the calculator
 * registered under this plugin's class in the resolved manager and set flags on it.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.action.MapImagesAction;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.Regrid2DCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.AbstractHidablePanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Regrid2DPlugin extends AbstractOperationPlugin {

    public static final String REGRID2D_CHECKBOX_NAME = "map";
    public static final String REGRID2D_CHECKBOX_TOOLTIP = "Run map process";
    /**
     * Fallback manager for recoverOperationManager; it is null when the no-argument constructor is
     * used.
     */
    private final OperationManager operationManager;

    public Regrid2DPlugin() {
        this(null);
    }

    public Regrid2DPlugin(final OperationManager operationManager) {
        super();
        this.operationManager = operationManager;
    }

    @Override
    protected void doRun(final ImageProcessor ip, final IRoiImageViewer imageViewer, final IProcessor proc) {
        // nothing to do
    }

    @Override
    public IProcessor createProcessor() {
        final IRoiImageViewer imageViewer = recoverImageViewer();
        // The application id is passed as null when no viewer is found, so a calculator is still
        // created without one.
        return new Regrid2DCalculator<>(recoverOperationManager(imageViewer),
                imageViewer == null ? null : imageViewer.getApplicationId());
    }

    @Override
    public String getCommandName() {
        return REGRID2D_CHECKBOX_NAME;
    }

    public boolean isSelfComponentCreator() {
        return true;
    }

    @Override
    public int getIndexInToolbar() {
        return 4;
    }

    @Override
    public boolean isImageToolbarAction() {
        return true;
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    protected OperationManager recoverOperationManager(final IRoiImageViewer viewer) {
        // The manager found for the viewer by the superclass takes priority; the
        // constructor-supplied one is used only when that lookup returns null.
        OperationManager manager = super.recoverOperationManager(viewer);
        if (manager == null) {
            manager = operationManager;
        }
        return manager;
    }

    public Component createComponent(final MessageManager messageManager, final ImageViewer imageViewer,
            final MacroManager macroManager, final IMultiLoader loader, final ProgressDialogContainer progress) {
        // The action receives the constructor field operationManager directly, not the result of
        // recoverOperationManager.
        final MapImagesAction action = new MapImagesAction(imageViewer.getApplicationId(), imageViewer, operationManager,
                loader, macroManager, messageManager, progress, false);
        action.setPlugin(this);
        final String tooltip = messageManager.getMessage("ImPro.Image.Macro.Run.All.Tooltip.Map");
        // The icon combines a go-all base icon with a map decoration, which the next two lines pin
        // to its bottom-right corner.
        final DecorableIcon applyAllIcon = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.View.Go.All",
                "ImPro.View.Decoration.Map");
        applyAllIcon.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        applyAllIcon.setDecorationVerticalAlignment(SwingConstants.BOTTOM);

        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        action.putValue(Action.SMALL_ICON, applyAllIcon);

        final JButton button = new JButton(action);

        final JCheckBox checkBox = new JCheckBox("Global Map", false);

        // Each click forwards the box's new selected state to setGlobalMode. That call has effect
        // only if a Regrid2DCalculator is registered for this plugin class at that moment.
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final JCheckBox cb = (JCheckBox) e.getSource();
                if (cb.isSelected()) {
                    setGlobalMode(true);
                } else {
                    setGlobalMode(false);
                }
            }
        });

        button.setMargin(AbstractHidablePanel.BUTTON_MARGIN);

        final JPanel panel = new JPanel();
        panel.add(button);
        panel.add(checkBox);

        return panel;
    }

    /**
     * Does nothing if no manager can be resolved, or if the calculator registered under this
     * plugin's class is not a Regrid2DCalculator.
     */
    public void setGlobalMode(final boolean globalMode) {
        final OperationManager operationManager = recoverOperationManager(recoverImageViewer());
        if (operationManager != null) {
            final IOperationCalculator calculator = operationManager.getCalculator(getClass());
            if (calculator instanceof Regrid2DCalculator) {
                ((Regrid2DCalculator<?, ?, ?>) calculator).setGlobalMode(globalMode);
            }
        }
    }

    /**
     * Sets the carto flag on this plugin's own calculator. When doCarto is true, every other
     * calculator in the manager is also switched to global results. When it is false, the others
     * are left as they were rather than reset.
     */
    public void notifyPlugin(final boolean doCarto) {
        final OperationManager operationManager = recoverOperationManager(recoverImageViewer());
        if (operationManager != null) {
            final IOperationCalculator calculator = operationManager.getCalculator(getClass());

            if (calculator instanceof Regrid2DCalculator) {
                ((Regrid2DCalculator<?, ?, ?>) calculator).setMakeCartoResult(doCarto);
            }

            if (doCarto) {
                for (final IOperationCalculator operationCalculator : operationManager
                        .getOperationCalculators()) {
                    // Regrid2DCalculator instances are skipped, so only the other operations are
                    // switched to global results here.
                    if (!(operationCalculator instanceof Regrid2DCalculator<?, ?, ?>)) {
                        operationCalculator.setMakeGlobalResult(doCarto);
                    }
                }
            }
        }
    }
}
