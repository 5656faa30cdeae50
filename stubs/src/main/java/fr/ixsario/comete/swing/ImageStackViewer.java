// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): viewer of a stack of images.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.ITextTarget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.lang.reflect.Array;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows one image of a stack in an {@link ImageViewer}, chosen with a slider. The stack is an array
 * of images, each an array of rows. Scale convertors are {stack, y, x} (or {y, x}).
 */
public class ImageStackViewer extends JPanel implements ITextTarget {

    private static final long serialVersionUID = 3648213490015638273L;

    protected final TargetDelegate targetDelegate;
    protected final ImageViewer imageViewer;
    protected final JSlider slider;
    protected final JLabel positionLabel;
    protected volatile Object[] stack;
    protected volatile IValueConvertor stackConvertor;
    protected volatile String text;

    public ImageStackViewer() {
        super(new BorderLayout());
        targetDelegate = new TargetDelegate();
        imageViewer = new ImageViewer();
        slider = new JSlider(0, 0, 0);
        positionLabel = new JLabel(" ");
        JPanel sliderPanel = new JPanel(new BorderLayout(5, 0));
        sliderPanel.add(slider, BorderLayout.CENTER);
        sliderPanel.add(positionLabel, BorderLayout.EAST);
        add(imageViewer, BorderLayout.CENTER);
        add(sliderPanel, BorderLayout.SOUTH);
        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                showImage(slider.getValue());
            }
        });
    }

    public ImageViewer getImageViewer() {
        return imageViewer;
    }

    /**
     * @param stack The images, each an array of rows; <code>null</code> clears the viewer
     */
    public void setNumberMatrix(Object[] stack) {
        this.stack = stack;
        int count = stack == null ? 0 : stack.length;
        slider.setMaximum(Math.max(0, count - 1));
        slider.setEnabled(count > 1);
        if (slider.getValue() >= count) {
            slider.setValue(0);
        }
        showImage(slider.getValue());
    }

    public Object[] getNumberMatrix() {
        return stack;
    }

    protected void showImage(int index) {
        Object[] images = stack;
        if ((images == null) || (index < 0) || (index >= images.length)) {
            imageViewer.setNumberMatrix(null);
            positionLabel.setText(" ");
        } else {
            Object image = images[index];
            if (image instanceof Object[]) {
                imageViewer.setNumberMatrix((Object[]) image);
            } else if ((image != null) && image.getClass().isArray()) {
                imageViewer.setFlatNumberMatrix(image, Array.getLength(image), 1);
            } else {
                imageViewer.setNumberMatrix(null);
            }
            IValueConvertor convertor = stackConvertor;
            double position = (convertor != null) && convertor.isValid() ? convertor.convertValue(index) : index;
            positionLabel.setText(imageViewer.getXAxis().formatValue(position));
        }
    }

    /**
     * @param convertors {stack, y, x} or {y, x}; <code>null</code> clears them
     */
    public void setScaleConvertors(IValueConvertor[] convertors) {
        IValueConvertor stackScale = null, yScale = null, xScale = null;
        if ((convertors != null) && (convertors.length == 3)) {
            stackScale = convertors[0];
            yScale = convertors[1];
            xScale = convertors[2];
        } else if ((convertors != null) && (convertors.length == 2)) {
            yScale = convertors[0];
            xScale = convertors[1];
        }
        stackConvertor = stackScale;
        imageViewer.setYAxisConvertor(yScale);
        imageViewer.setXAxisConvertor(xScale);
        showImage(slider.getValue());
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
        imageViewer.setImageName(text);
    }

    public void setCometeBackground(CometeColor color) {
        Color background = ColorTool.getColor(color);
        setBackground(background);
        imageViewer.setCometeBackground(color);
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
