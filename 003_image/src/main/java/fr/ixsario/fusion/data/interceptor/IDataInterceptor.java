package fr.ixsario.fusion.data.interceptor;

import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.image.event.OperationEvent;
import fr.ixsario.lib.project.ICancelable;

import java.util.List;

/**
 * Expected order is setCancelable when running in background, then interceptData, then
 * getInputData. getInputData is only worth calling when canTransmitDataToView returns true.
 * Callers must not modify what getInputData returns, since it may be the processor image itself.
 */
public interface IDataInterceptor {
	/**
	 * Allows to know whether this interceptor should be asked to transmit data to
	 * the view from the {@link #interceptData(OperationEvent)} method. This
	 * corresponds to whether {@link #getInputData()} will provide data.
	 *
	 * @return A <code>boolean</code>. <code>true</code> if {@link #getInputData()}
	 *         will provide data.
	 */
	public boolean canTransmitDataToView();

	/**
	 * Processes an operation event. The goal of the method is to use an event to
	 * choose which data will be used by this interceptor. If the interceptor stores
	 * data that will be transmitted to view, those data should be computed here.
	 * The operation may use an {@link ICancelable} to know if it is best working in
	 * background or not.
	 * 
	 * @param event The operation event
	 * @return A <code>boolean</code>: <code>true</code> if the operation succeeded,
	 *         <code>false</code> otherwise.
	 */
	public boolean interceptData(OperationEvent event);

	/**
	 * Returns the data computed from the {@link #interceptData(OperationEvent)} and
	 * that will be transmitted to view. Those data should not deal with a copy of
	 * the processor image, because the caller is not supposed to modify returned
	 * data. Indeed, if the current interceptor is not using the image (ROI,
	 * results, ...), it can directly send the processor image that should be known
	 * by the current class.
	 * 
	 * @return A {@link List} of {@link AbstractData}
	 */
	public List<AbstractData> getInputData();

	/**
	 * Allows to give to this interceptor an {@link ICancelable} that is useful only
	 * when running the operation in background.
	 * 
	 * @param cancelable The {@link ICancelable} that will tell if this interceptor
	 *                   needs to stop the current operation.
	 */
	public void setCancelable(ICancelable cancelable);
}
