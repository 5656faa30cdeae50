/*
 * Image mode that maps x positions to an energy scale and y positions to a slice scale, using
 * array-backed convertors. Its label and default axis titles come from localized messages. setScan
 * fills both convertors from a scan's data. The same convertor objects are always returned, so a
 * viewer already holding them sees each new scan.
 */
package fr.ixsario.fusion.view.viewer.tool;

import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.comete.definition.util.ArrayPositionConvertor;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A {@link IImageMode} to display energy scale versus slice scale
 */
public class EnergyVsSliceScaleMode extends AImageMode implements IScanTarget {

    public static final String MODE_SLICE_VS_ENERGY_ACTION = "ImageModeEnergyVsSlice";

    protected String actionName;
    protected ArrayPositionConvertor xAxisConvertor, yAxisConvertor;
    protected String xTitle, yTitle;

    public EnergyVsSliceScaleMode(final MessageManager messageManager) {
        this(messageManager, null, null);
    }

    public EnergyVsSliceScaleMode(final MessageManager messageManager, final String xTitle, final String yTitle) {
        super(messageManager);
        // The label is the two short messages joined by " VS ".
        actionName = messageManager.getMessage("fr.ixsario.fusion.view.data.meta.EnergyScale.short") + " VS " +
                messageManager.getMessage("fr.ixsario.fusion.view.data.meta.SliceScale.short");
        // Blank or missing titles fall back to the full localized scale names.
        if ((xTitle == null) || (xTitle.trim().isEmpty())) {
            this.xTitle = messageManager.getMessage("fr.ixsario.fusion.view.data.meta.EnergyScale");
        }
        else {
            this.xTitle = xTitle;
        }
        if ((yTitle == null) || (yTitle.trim().isEmpty())) {
            this.yTitle = messageManager.getMessage("fr.ixsario.fusion.view.data.meta.SliceScale");
        }
        else {
            this.yTitle = yTitle;
        }
        xAxisConvertor = new ArrayPositionConvertor();
        yAxisConvertor = new ArrayPositionConvertor();
    }

    @Override
    public String getActionCommand() {
        return MODE_SLICE_VS_ENERGY_ACTION;
    }

    @Override
    public String getActionName() {
        return actionName;
    }

    @Override
    public IValueConvertor getXAxisConvertor() {
        return xAxisConvertor;
    }

    @Override
    public IValueConvertor getYAxisConvertor() {
        return yAxisConvertor;
    }
    
    @Override
    public String getXName() {
        return xTitle;
    }

    @Override
    public String getYName() {
        return yTitle;
    }

    /**
     * The x array comes from the data manager's energy scale. It falls back to the parent
     * acquisition's spectrum X only when that is null. The y array has no fallback. A null scan or
     * a missing manager leaves y null. Null arrays are still passed on, which clears the previous
     * scan's values.
     */
    public void setScan(ScanData scan) {
        double[] xArray = null, yArray = null;
        if (scan != null) {
            IAcquisitionDataManager acquisitionDataManager = scan.getAcquisitionDataManager();
            if (acquisitionDataManager != null) {
                xArray = acquisitionDataManager.getEnergyScale();
                yArray = acquisitionDataManager.getSliceScale();
            }
            if (xArray == null) {
                // try to get values from acquisition
                Acquisition acquisition = scan.getParent();
                if (acquisition != null) {
                    xArray = acquisition.getSpectrumX();
                }
            }
        }
        xAxisConvertor.setNumberArray(xArray);
        yAxisConvertor.setNumberArray(yArray);
    }

}
