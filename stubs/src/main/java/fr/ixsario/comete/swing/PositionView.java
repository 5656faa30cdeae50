// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): stack position slider.
package fr.ixsario.comete.swing;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.data.target.scalar.IBooleanTarget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chooses a position in a stack of images: one slider a stack dimension. A position chosen by the
 * user is sent to the mediators (while dragging only in continuous send). It is enabled by its
 * boolean value, and its loading target shows a loading text.
 */
public class PositionView extends JPanel implements IPositionTarget, IStackShapeTarget, IBooleanTarget {

    private static final long serialVersionUID = -4214932086451187231L;

    protected final TargetDelegate targetDelegate;
    protected final JPanel sliderPanel;
    protected final JLabel positionLabel;
    protected final JLabel loadingLabel;
    protected final List<JSlider> sliders;
    protected final IBooleanTarget loadingTarget;
    protected volatile int[] shape;
    protected volatile int[] positions;
    protected volatile String title;
    protected volatile Icon titleIcon;
    protected volatile boolean continuousSend, notifyPositionChangedOnShapeChanged, enabledByTarget;
    protected volatile Color sliderBackground, sliderScrollColor;
    private volatile boolean updating;

    public PositionView() {
        super(new BorderLayout());
        targetDelegate = new TargetDelegate();
        sliders = new ArrayList<JSlider>();
        sliderPanel = new JPanel(new GridLayout(0, 1));
        positionLabel = new JLabel(" ");
        loadingLabel = new JLabel(" ");
        loadingLabel.setVisible(false);
        add(sliderPanel, BorderLayout.CENTER);
        add(positionLabel, BorderLayout.EAST);
        add(loadingLabel, BorderLayout.SOUTH);
        title = "Position";
        continuousSend = true;
        notifyPositionChangedOnShapeChanged = true;
        enabledByTarget = true;
        loadingTarget = new IBooleanTarget() {

            private volatile boolean loading;

            @Override
            public void addMediator(Mediator<?> mediator) {
            }

            @Override
            public void removeMediator(Mediator<?> mediator) {
            }

            @Override
            public boolean isSelected() {
                return loading;
            }

            @Override
            public void setSelected(final boolean selected) {
                loading = selected;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        loadingLabel.setVisible(selected);
                        revalidate();
                    }
                });
            }
        };
    }

    /**
     * @return The boolean target that shows the loading text while selected
     */
    public IBooleanTarget getLoadingTarget() {
        return loadingTarget;
    }

    @Override
    public void setStackShape(final int[] shape) {
        this.shape = shape == null ? null : shape.clone();
        Runnable build = new Runnable() {
            @Override
            public void run() {
                buildSliders();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            build.run();
        } else {
            SwingUtilities.invokeLater(build);
        }
    }

    public int[] getStackShape() {
        return shape == null ? null : shape.clone();
    }

    protected void buildSliders() {
        updating = true;
        sliderPanel.removeAll();
        sliders.clear();
        int[] currentShape = shape;
        int[] newPositions = null;
        if (currentShape != null) {
            newPositions = new int[currentShape.length];
            for (int i = 0; i < currentShape.length; i++) {
                final JSlider slider = new JSlider(0, Math.max(0, currentShape[i] - 1), 0);
                if (sliderBackground != null) {
                    slider.setBackground(sliderBackground);
                }
                if (sliderScrollColor != null) {
                    slider.setForeground(sliderScrollColor);
                }
                slider.setEnabled(enabledByTarget);
                slider.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        if (!updating && (continuousSend || !slider.getValueIsAdjusting())) {
                            sendPositions();
                        }
                        updateLabel();
                    }
                });
                sliders.add(slider);
                sliderPanel.add(slider);
            }
        }
        updating = false;
        revalidate();
        repaint();
        if (notifyPositionChangedOnShapeChanged && (newPositions != null)) {
            positions = newPositions;
            sendPositions();
        }
        updateLabel();
    }

    protected void updateLabel() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sliders.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(sliders.get(i).getValue() + 1).append('/').append(sliders.get(i).getMaximum() + 1);
        }
        positionLabel.setText(builder.length() == 0 ? " " : builder.toString());
    }

    protected void sendPositions() {
        int[] current = new int[sliders.size()];
        for (int i = 0; i < current.length; i++) {
            current[i] = sliders.get(i).getValue();
        }
        positions = current;
        targetDelegate.warnMediators(new TargetInformation<int[]>(this, current.clone()));
    }

    @Override
    public int[] getPositions() {
        return positions == null ? null : positions.clone();
    }

    @Override
    public void setPositions(final int... positions) {
        this.positions = positions == null ? null : positions.clone();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updating = true;
                if (positions != null) {
                    for (int i = 0; (i < positions.length) && (i < sliders.size()); i++) {
                        sliders.get(i).setValue(positions[i]);
                    }
                }
                updating = false;
                updateLabel();
            }
        });
    }

    @Override
    public void setPositionAt(int shapeIndex, int position) {
        int[] current = getPositions();
        if ((current != null) && (shapeIndex > -1) && (shapeIndex < current.length)) {
            current[shapeIndex] = position;
            setPositions(current);
        }
    }

    @Override
    public boolean isSelected() {
        return enabledByTarget;
    }

    /**
     * @param selected Whether the user may change the position
     */
    @Override
    public void setSelected(final boolean selected) {
        enabledByTarget = selected;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (JSlider slider : sliders) {
                    slider.setEnabled(selected);
                }
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        setBorder(title == null ? null : BorderFactory.createTitledBorder(title));
    }

    public Icon getTitleIcon() {
        return titleIcon;
    }

    public void setTitleIcon(Icon titleIcon) {
        this.titleIcon = titleIcon;
    }

    public void setLoadingText(String text) {
        loadingLabel.setText(text);
    }

    public void setContinuousSend(boolean continuousSend) {
        this.continuousSend = continuousSend;
    }

    public void setNotifyPositionChangedOnShapeChanged(boolean notify) {
        notifyPositionChangedOnShapeChanged = notify;
    }

    public void setSliderViewBackGround(Color color) {
        sliderBackground = color;
        sliderPanel.setBackground(color);
        for (JSlider slider : sliders) {
            slider.setBackground(color);
        }
    }

    public void setSliderViewScrollColor(Color color) {
        sliderScrollColor = color;
        for (JSlider slider : sliders) {
            slider.setForeground(color);
        }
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
