/*
 * Exposes a statistics computation under the command name MeanMedian by building a
 * StatisticsCalculator with a fixed pattern of nine boolean flags. doRun casts the processor it
 * receives back to that class and calls statistics, logging any failure at SEVERE level. No
 * argument is required.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.StatisticsCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

/**
 * Operation that computes mean and median
 */
public class MeanMedianPlugin extends AbstractOperationPlugin {

    protected static final String COMMAND_NAME = "MeanMedian";

    @Override
    public IProcessor createProcessor() {
        // This flag pattern is the only thing that sets this plugin apart from MinMaxPlugin and
        // StandardDeviationsPlugin, which build the same calculator with other flags.
        return new StatisticsCalculator(COMMAND_NAME, false, false, true, true, false, false, false, true, false);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // Unlike Integration2D, no viewer check is made here. A null processor is skipped, and
            // a processor of another type fails this cast and ends in the catch.
            StatisticsCalculator calculator = (StatisticsCalculator) proc;
            if (calculator != null) {
                calculator.statistics();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }

    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Operation.Statistics.MeanMedian");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Statistics.Mean");
    }

}
