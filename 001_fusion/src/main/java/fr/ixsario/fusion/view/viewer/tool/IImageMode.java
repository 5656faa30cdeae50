package fr.ixsario.fusion.view.viewer.tool;

import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.data.target.scalar.IBooleanTarget;

import javax.swing.ImageIcon;

/**
 * An image mode
 */
public interface IImageMode extends IBooleanTarget {

    /**
     * Returns the action command
     * 
     * @return A {@link String}
     */
    public String getActionCommand();

    /**
     * Returns the action name
     * 
     * @return A {@link String}
     */
    public String getActionName();

    /**
     * Returns the action short description
     * 
     * @return A {@link String}
     */
    public String getActionShortDescription();

    /**
     * Returns the action icon
     * 
     * @return An {@link ImageIcon}
     */
    public ImageIcon getActionIcon();

    /**
     * Returns the {@link IValueConvertor} used on x axis
     * 
     * @return An {@link IValueConvertor}
     */
    public IValueConvertor getXAxisConvertor();

    /**
     * Returns the {@link IValueConvertor} used on y axis
     * 
     * @return An {@link IValueConvertor}
     */
    public IValueConvertor getYAxisConvertor();

    /**
     * Returns the x name
     * 
     * @return A {@link String}
     */
    public String getXName();

    /**
     * Returns the y name
     * 
     * @return A {@link String}
     */
    public String getYName();

}
