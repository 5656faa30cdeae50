package fr.ixsario.fusion.image.event;

import fr.ixsario.fusion.image.view.viewer.tool.IPixelHighlighter;

import java.util.EventObject;

public class PixelHighlightEvent extends EventObject {
    private static final long serialVersionUID = -5059778884252450097L;

    /**
     * Creates a new event with the given source.
     * 
     * @param source The source of the event
     */
    public PixelHighlightEvent(IPixelHighlighter source) {
        // A null highlighter makes EventObject throw IllegalArgumentException.
        super(source);
    }

    @Override
    public IPixelHighlighter getSource() {
        // This cast cannot fail: the constructor only accepts an IPixelHighlighter.
        return (IPixelHighlighter) super.getSource();
    }

}
