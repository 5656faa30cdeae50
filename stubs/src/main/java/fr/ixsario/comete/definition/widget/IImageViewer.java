// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): an image viewer.
package fr.ixsario.comete.definition.widget;

import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.definition.widget.util.CometeColor;

/**
 * A viewer of a number matrix as an image.
 */
public interface IImageViewer {

    public boolean isVisible();

    public void setAlwaysFitMaxSize(boolean alwaysFitMaxSize);

    public void setCometeBackground(CometeColor color);

    public void setImageName(String name);

    public void setNumberMatrix(Object[] value);

    /**
     * @param value The values, row after row (an array, or a matrix that holds one)
     * @param width The number of columns
     * @param height The number of rows
     */
    public void setFlatNumberMatrix(Object value, int width, int height);

    public void setXAxisConvertor(IValueConvertor convertor);

    public void setYAxisConvertor(IValueConvertor convertor);
}
