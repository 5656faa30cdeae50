package fr.ixsario.fusion.image.event;

import fr.ixsario.fusion.image.manager.IImageRoiManager;

import java.util.EventObject;

public class ImageRoiEvent extends EventObject {
	
    private static final long serialVersionUID = -2816702296384496102L;

	/**
	 * Creates a new event with the given source.
	 * @param source The source of the event
	 */
	public ImageRoiEvent(IImageRoiManager source) {
		// A null manager makes EventObject throw IllegalArgumentException.
		super(source);
    }

	@Override
	public IImageRoiManager getSource() {
		// This cast cannot fail: the constructor only accepts an IImageRoiManager.
		return (IImageRoiManager)super.getSource();
	}
}
