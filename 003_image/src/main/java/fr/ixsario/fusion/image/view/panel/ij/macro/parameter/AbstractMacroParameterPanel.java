package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base panel, laid out with BorderLayout, that binds one macro parameter to the components that
 * set its value.
 */
public abstract class AbstractMacroParameterPanel<T extends MacroInteractable<?>> extends JPanel {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = 7127876732781846884L;

    protected T parameter;

    /**
     * The message manager used by this {@link AbstractMacroParameterPanel} to manage messages.
     */
    protected final MessageManager messageManager;
    
    /**
     * The application id
     */
    protected final String applicationId;

    /**
     * Constructor.
     *
     * @param applicationId The application id. If <code>null</code>, then it will be set to "DataConnectionManagement"
     * @param parameter The associated {@link MacroInteractable} parameter.
     * @param messageManager The {@link MessageManager} to use to resolve displayable messages.
     */
    public AbstractMacroParameterPanel(String applicationId, T parameter, MessageManager messageManager) {
        super(new BorderLayout());
        // Also used as the logger name for the errors logged below.
        this.applicationId = ((applicationId == null) ? "DataConnectionManagement" : applicationId);
        this.messageManager = messageManager;
        this.parameter = parameter;
    }

    public abstract JComponent getNameContainer();

    public abstract void setAllBackgrounds(Color bg);

    protected abstract void updateParameterValue();

    protected abstract void updateParameter(String name, Object data);

    protected abstract boolean isCompatibleResult(Object result);

    /**
     * An element is compatible only if it is non-null, its name is non-blank and its value passes
     * isCompatibleResult.
     */
    protected boolean isCompatibleMacroElement(IMacroElement<?> element) {
        boolean compatible = false;
        if (element != null) {
            compatible = (element.getName() != null) && !element.getName().trim().isEmpty()
                    && isCompatibleResult(element.getValue());
        }
        return compatible;
    }
    
    /**
     * Method called when catching an {@link Exception} while initializing the parameter.
     * 
     * @param t The {@link Throwable} to log
     */
    protected void logParameterInitializationError(Throwable t) {
        // Logged at SEVERE under the logger named after applicationId.
        Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to initialize macro parameter", t);
    }
    
    /**
     * Method called when catching an {@link Exception} while update parameter value.
     * 
     * @param t The {@link Throwable} to log
     */
    protected void logParameterUpdateError(Throwable t) {
        Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to update macro parameter", t);
    }

}
