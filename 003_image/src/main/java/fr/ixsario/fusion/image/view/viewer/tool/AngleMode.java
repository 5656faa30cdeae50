package fr.ixsario.fusion.image.view.viewer.tool;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.definition.util.AbstractValueConvertor;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.view.viewer.tool.AImageMode;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A {@link IImageMode} that is used to edit 2D image with Y = arctan(((PixelY - PixelY.y0) * pixelSize *
 * zBin) / Distance), and similarly with X.
 */
public class AngleMode extends AImageMode implements IAcquisitionDataTarget {

    /**
     * The ID that identifies the {@link AngleMode} as an angle {@link javax.swing.Action}
     */
    public static final String MODE_ANGLE_ACTION = "AngleCoordinates";

    /**
     * X0, Z0, pixel size, bin and distance changes make the convertors warn their listeners.
     */
    protected static final String[] PROPERTIES_TO_CHECK = new String[] { "X0",
	    "Z0", "PixelSize", "XBin", "ZBin", "Distance" };

    private final AngleConvertor xConvertor,
	    yConvertor;

    public AngleMode(MessageManager messageManager, boolean degrees) {
	super(messageManager);
	// One convertor per axis; the Y axis reads the Z values (Z0, ZBin).
	xConvertor = new AngleConvertor(true, degrees);
	yConvertor = new AngleConvertor(false, degrees);
    }

    /**
     * The mode itself does nothing here; each convertor registers itself with the manager.
     */
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
	// nothing to do here
    }

    public String getActionCommand() {
	return MODE_ANGLE_ACTION;
    }

    public String getActionName() {
	return messageManager.getMessage("ImPro.View.Mode.Angle.Text");
    }

    public String getActionShortDescription() {
	return messageManager.getMessage("ImPro.View.Mode.Angle.Tooltip");
    }

    public IValueConvertor getXAxisConvertor() {
	return xConvertor;
    }

    public IValueConvertor getYAxisConvertor() {
	return yConvertor;
    }

    /**
     * Allows to tell this {@link AngleMode} from which {@link IAcquisitionDataManager}
     * it will get the information necessary to compute the angles
     * 
     * @param acquisitionDataManager The {@link IAcquisitionDataManager} associated to this {@link AngleMode}
     */
    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
	xConvertor.setAcquisitionDataManager(acquisitionDataManager);
	yConvertor.setAcquisitionDataManager(acquisitionDataManager);
    }

    public double getCenterX() {
	return xConvertor.getCenter();
    }

    public double getCenterZ() {
	return yConvertor.getCenter();
    }

    /**
     * A class that allows to convert pixel to angle
     */
    protected static class AngleConvertor extends AbstractValueConvertor implements
	    IAcquisitionDataTarget {

	protected final boolean x;
	protected final boolean degrees;
	protected IAcquisitionDataManager acquisitionDataManager;

	/**
	 * Constructor
	 * 
	 * @param x Whether is intended to convert from X intended for axis, or Y intended for axis
	 * @param degrees Whether converted values will be in degrees (true), or in radians (false)
	 */
	public AngleConvertor(boolean x, boolean degrees) {
	    super();
	    this.x = x;
	    this.degrees = degrees;
	    acquisitionDataManager = null;
	}

	/**
	 * Allows to tell this {@link AngleConvertor} from which {@link IAcquisitionDataManager}
	 * it will get the information necessary to compute the angles
	 * 
	 * @param acquisitionDataManager The {@link IAcquisitionDataManager} associated to this
	 *            {@link AngleConvertor}
	 */
	@Override
	public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
	    // Setting the same manager again does nothing. Otherwise the listener moves from the old
	    // manager to the new one, and listeners are warned once.
	    if (acquisitionDataManager != this.acquisitionDataManager) {
		if (this.acquisitionDataManager != null) {
		    this.acquisitionDataManager.removeAcquisitionDataListener(this);
		}
		this.acquisitionDataManager = acquisitionDataManager;
		if (this.acquisitionDataManager != null) {
		    this.acquisitionDataManager.addAcquisitionDataListener(this);
		}
		warnListeners();
	    }
	}

	public void addMediator(Mediator<?> mediator) {
	    // nothing to do here
	}

	public void removeMediator(Mediator<?> mediator) {
	    // nothing to do here
	}

	public void acquisitionDataChanged(AcquisitionDataEvent event) {
	    if (FusionUtils.acquisitionDataChanged(event, PROPERTIES_TO_CHECK)) {
		warnListeners();
	    }
	}

	/**
	 * Pixel size is divided by 1000 and multiplied by the bin. Example: size 172, bin 2, center
	 * 100, pixel 150, distance 1000 gives 0.344, an opposite of 17.2, atan(0.0172) ≈ 0.0172 rad ≈
	 * 0.985°.
	 */
	public double convertValue(double pixelCoordinate) {
	    double value = getCenter();
	    IAcquisitionDataManager manager = acquisitionDataManager;
	    // Only a finite center leads to a computation; otherwise NaN is returned. A zero distance
	    // gives ±π/2, or NaN when the pixel is on the center.
	    if (isValid(value)) {
		double pixelSize = manager.getPixelSize() / 1000d
			* (x ? manager.getXBin() : manager.getZBin()).intValue();
		double opposite = (pixelCoordinate - value) * pixelSize;
		double distance = manager.getDistance();
		value = Math.atan(opposite / distance);
		if (degrees) {
		    value = Math.toDegrees(value);
		}
	    } else {
		value = Double.NaN;
	    }
	    return value;
	}

	public boolean isValid() {
	    return isValid(getCenter());
	}

	protected boolean isValid(double center) {
	    return !Double.isNaN(center) && !Double.isInfinite(center);
	}

	protected double getCenter() {
	    return getCenter(acquisitionDataManager);
	}

	protected double getCenter(IAcquisitionDataManager manager) {
	    double value;
	    if (manager == null) {
		value = MathConst.NAN_FOR_NULL;
	    } else {
		value = x ? manager.getX0() : manager.getZ0();
	    }
	    return value;
	}

    }

}
