// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): HTML text viewer.
package fr.ixsario.comete.swing;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.ITextTarget;

import java.awt.Desktop;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows an HTML text; links open in the desktop browser.
 */
public class HtmlFormattedTextViewer extends JEditorPane implements ITextTarget {

    private static final long serialVersionUID = 5204399201634624521L;

    protected final TargetDelegate targetDelegate;

    public HtmlFormattedTextViewer() {
        super("text/html", "");
        targetDelegate = new TargetDelegate();
        setEditable(false);
        addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if ((e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && (e.getURL() != null)
                        && Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot open " + e.getURL(), ex);
                    }
                }
            }
        });
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
