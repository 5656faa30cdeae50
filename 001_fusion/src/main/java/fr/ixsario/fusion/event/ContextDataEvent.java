/*
 * Carries the name of a context data file together with the ContextDataFileManagementPanel that
 * raised the event, for delivery to IContextDataListener implementations.
 */
package fr.ixsario.fusion.event;

import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;

import java.util.EventObject;

public class ContextDataEvent extends EventObject {

    private static final long serialVersionUID = -1387634290136480769L;

    private String file;

    public ContextDataEvent(ContextDataFileManagementPanel source, String file) {
        super(source);
        this.file = file;
    }

    /*
     * (non-Javadoc)
     * @see java.util.EventObject#getSource()
     */
    @Override
    public ContextDataFileManagementPanel getSource() {
        // The cast holds because the only constructor accepts a ContextDataFileManagementPanel as
        // the source.
        return (ContextDataFileManagementPanel) super.getSource();
    }

    /**
     * @return the file
     */
    public String getFile() {
        return file;
    }

}
