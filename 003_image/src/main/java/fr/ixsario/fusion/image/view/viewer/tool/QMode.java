/*
 * Provides an image mode whose X and Y axis convertors turn pixel coordinates into Q values from
 * the center, bin, pixel size, wavelength and distance of an attached acquisition data manager.
 * The two convertors hold no state of their own: they call calculateQValue and canComputeQ, which
 * read the current manager field on every call, so they follow whichever manager is set.
 * setAcquisitionDataManager moves this mode's listener registration from the old manager to the
 * new one, then sends a synthetic event through acquisitionDataChanged, which makes both
 * convertors warn their listeners when FusionUtils reports a change among PROPERTIES_TO_CHECK.
 */
package fr.ixsario.fusion.image.view.viewer.tool;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.definition.util.AbstractValueConvertor;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.view.viewer.tool.AImageMode;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

/**
 * An {@link IImageMode} that allows to convert X and Y into Q values.
 */
public class QMode extends AImageMode implements IAcquisitionDataTarget {

    /**
     * The ID that identifies the {@link QMode} as a Q {@link javax.swing.Action}
     */
    public static final String MODE_Q_ACTION = "ImageModeQ";

    /**
     * Names of the manager properties that feed the Q computation; a change to any of them is what
     * makes both convertors notify their listeners.
     */
    protected static final String[] PROPERTIES_TO_CHECK = new String[] { "X0",
            "Z0", "XBin",
            "ZBin", "WaveLength",
            "Distance", "PixelSize" };

    private IValueConvertor xAxisConvertor;
    private IValueConvertor yAxisConvertor;
    private IAcquisitionDataManager acquisitionDataManager;

    protected final String applicationId;

    public QMode(String applicationId, MessageManager messageManager) {
        super(messageManager);
        // A null application id falls back to "DataConnectionManagement"; a non-null one is kept
        // as given.
        this.applicationId = applicationId == null ? "DataConnectionManagement" : applicationId;
        // The x flag passed here picks X0 and XBin for this convertor, and Z0 and ZBin for the Y
        // convertor below.
        xAxisConvertor = new AbstractValueConvertor() {

            public boolean isValid() {
                return canComputeQ(true);
            }

            public double convertValue(double pixelCoordinate) {
                return calculateQValue(pixelCoordinate, true);
            }
        };
        yAxisConvertor = new AbstractValueConvertor() {

            public boolean isValid() {
                return canComputeQ(false);
            }

            public double convertValue(double pixelCoordinate) {
                return calculateQValue(pixelCoordinate, false);
            }
        };
    }

    public String getActionCommand() {
        return MODE_Q_ACTION;
    }

    public String getActionName() {
        return messageManager.getMessage("ImPro.View.Mode.Q.Text");
    }

    public String getActionShortDescription() {
        return messageManager.getMessage("ImPro.View.Mode.Q.Tooltip");
    }

    public IValueConvertor getXAxisConvertor() {
        return xAxisConvertor;
    }

    public IValueConvertor getYAxisConvertor() {
        return yAxisConvertor;
    }

    public IAcquisitionDataManager getAcquisitionDataManager() {
        return acquisitionDataManager;
    }

    /**
     * Allows to tell this {@link QMode} from which {@link IAcquisitionDataManager}
     * it will get the information necessary to compute the Q values
     * 
     * @param acquisitionDataManager The {@link IAcquisitionDataManager} associated to this {@link QMode}
     */
    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        // Reference comparison: setting the same manager again does nothing, so this mode is never
        // registered twice as a listener on one manager.
        if (this.acquisitionDataManager != acquisitionDataManager) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
            // The event carries the new manager, false and an empty property array, and goes
            // through the same FusionUtils check as events coming from a real manager.
            acquisitionDataChanged(new AcquisitionDataEvent(this.acquisitionDataManager, false,
                    new String[0]));
        }
    }

    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        if (FusionUtils.acquisitionDataChanged(event, PROPERTIES_TO_CHECK)) {
            xAxisConvertor.warnListeners();
            yAxisConvertor.warnListeners();
        }
    }

    public double getCenterX() {
        return acquisitionDataManager == null ? MathConst.NAN_FOR_NULL : acquisitionDataManager.getX0();
    }

    public double getCenterZ() {
        return acquisitionDataManager == null ? MathConst.NAN_FOR_NULL : acquisitionDataManager.getZ0();
    }

    /**
     * With no manager, bin becomes 0 and every double input becomes MathConst.NAN_FOR_NULL,
     * matching what getCenterX and getCenterZ return in that case.
     */
    protected double calculateQValue(double pixelCoordinate, boolean x) {
        int bin;
        double lambda, dist, pxSize;
        if (acquisitionDataManager == null) {
            bin = 0;
            lambda = MathConst.NAN_FOR_NULL;
            dist = MathConst.NAN_FOR_NULL;
            pxSize = MathConst.NAN_FOR_NULL;
        } else {
            bin = x ? acquisitionDataManager.getXBin() : acquisitionDataManager.getZBin();
            lambda = acquisitionDataManager.getWaveLength();
            dist = acquisitionDataManager.getDistance();
            pxSize = acquisitionDataManager.getPixelSize();
        }
        // The effective pixel size scales with binning; for example, a pixel size of 0.1 with bin
        // 2 gives 0.2 to CalculationTools.getQValue.
        pxSize *= bin;
        return CalculationTools.getQValue(pixelCoordinate, x ? getCenterX() : getCenterZ(), pxSize, lambda, dist);
    }

    /**
     * Only the center, pixel size, wavelength and distance are tested for NaN; the bin values are
     * not part of this test.
     */
    protected boolean canComputeQ(boolean x) {
        return (!Double.isNaN(x ? getCenterX() : getCenterZ()))
                && (!Double.isNaN(acquisitionDataManager.getPixelSize()))
                && (!Double.isNaN(acquisitionDataManager.getWaveLength()))
                && (!Double.isNaN(acquisitionDataManager.getDistance()));
    }
}
