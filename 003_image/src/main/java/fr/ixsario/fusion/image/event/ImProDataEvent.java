package fr.ixsario.fusion.image.event;

import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;

import java.util.EventObject;

public class ImProDataEvent extends EventObject {
    private static final long serialVersionUID = 4191813626269288471L;
    
    /**
     * Creates a new event with the given source.
     * 
     * @param source The source of the event
     */
    public ImProDataEvent(ImProImageViewer source) {
        // A null viewer makes EventObject throw IllegalArgumentException.
        super(source);
    }

    @Override
    public ImProImageViewer getSource() {
        // This cast cannot fail: the constructor only accepts an ImProImageViewer.
        return (ImProImageViewer) super.getSource();
    }
}
