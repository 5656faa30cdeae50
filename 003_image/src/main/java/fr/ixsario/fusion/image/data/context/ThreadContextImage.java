/*
 * Worker thread that keeps the image context of the position it is processing; TaskGetCtxFlatData
 * stores that context after building it.
 */
package fr.ixsario.fusion.image.data.context;

import fr.ixsario.fusion.image.manager.IImageContext;

/**
 * {@link Thread} used inside extract of flat data FromScan
 * 
 */
public class ThreadContextImage extends Thread {

	/**
	 * A ThreadLocal is keyed by the calling thread, so set and get reach this thread's value only
	 * when called from it.
	 */
	private ThreadLocal<IImageContext> imageCtxData;

	public ThreadContextImage(final ThreadGroup group,
			final Runnable target, final String name, final long stackSize) {
		super(group, target, name, stackSize);
		this.imageCtxData = new ThreadLocal<IImageContext>();
	}

	public void setCtx(final IImageContext value) {
		this.imageCtxData.set(value);
	}

	public IImageContext getImageContextData() {
		return this.imageCtxData.get();
	}

	
	@Override
	protected void finalize() throws Throwable {
		this.imageCtxData = null;
		super.finalize();
	}

}
