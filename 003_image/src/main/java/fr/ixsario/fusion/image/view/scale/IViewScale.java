package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

/**
 * A way of placing result data on an axis. In the implementations shown here, getScaledData
 * returns null when the data cannot be scaled. The non-null result may be a double[],
 * IValueConvertor[] or other object, depending on data rank.
 */
public interface IViewScale {

    /**
     * Returns the short scale name
     * 
     * @param messageManager the {@link MessageManager} to use
     * @return a {@link String}
     */
    public String getShortName(MessageManager messageManager);

    /**
     * Returns the full scale name
     * 
     * @param messageManager the {@link MessageManager} to use
     * @return a {@link String}
     */
    public String getFullName(MessageManager messageManager);

    /**
     * Returns the scale unit
     * 
     * @param messageManager the {@link MessageManager} to use
     * @return a {@link String}
     */
    public String getUnit(MessageManager messageManager);

    /**
     * Returns the scale icon
     * 
     * @return a {@link Icon}
     */
    public Icon getIcon();

    /**
     * Returns scaled data
     * 
     * @param data The data to scale
     * @param name {@link String} name
     * @param parentNode {@link AbstractInfoNode} parent node
     * 
     * @return The scaled data
     */
    public Object getScaledData(Object data, String name, AbstractInfoNode<?> parentNode,
            OperationManager operationManager);

    /**
     * Returns scaled data
     * 
     * @param data The data to scale
     * @param name {@link String} name
     * @param operationNode {@link OperationData} data
     * 
     * @return The scaled data
     */
    public Object getScaledData(Object data, String name, OperationData operationNode,
            OperationManager operationManager);

}
