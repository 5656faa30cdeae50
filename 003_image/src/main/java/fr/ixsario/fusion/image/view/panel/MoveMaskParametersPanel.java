/*
 * Lets the user shift the mask of the processor registered for MoveMask, either by typed offsets
 * or by arrow keys. apply reads the two wheel switches and passes their values in one moveMask
 * call. keyAdapter sends a one-unit move for each arrow key press. focusManager gives keyboard
 * focus to whichever component was clicked, so that component's copy of keyAdapter receives the
 * keys. setDisplayed spreads both listeners over the processor's image viewer and its whole child
 * tree, and takes them off again when the panel is hidden.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.mask.MoveMask;
import fr.ixsario.fusion.image.processor.mask.MoveMaskProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class MoveMaskParametersPanel extends ParametersPanel {

    private static final long serialVersionUID = -4642958472637468034L;

    /**
     * Loaded once when the class initialises, shared by every instance, and returned by getIcon.
     */
    protected static final ImageIcon ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.MoveMask");

    protected JLabel xLabel;
    /**
     * Holds the horizontal offset, which apply passes as the first argument of moveMask.
     */
    protected WheelSwitch xEditor;

    protected JLabel zLabel;
    /**
     * Holds the offset that apply passes as the second argument of moveMask.
     */
    protected WheelSwitch zEditor;

    /**
     * One shared listener is attached to the labels, the info area, this panel and, while
     * displayed, the viewer tree.
     */
    protected final KeyAdapter keyAdapter = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            // Keys are ignored while the panel is not displayed, because this listener stays on
            // the panel's own components after hiding.
            if (isDisplayed() && (e != null)) {
                MoveMaskProcessor processor = getProcessor();
                // With no processor manager, or no processor registered for MoveMask, a key press
                // does nothing.
                if (processor != null) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_LEFT:
                            processor.moveMask(-1, 0);
                            break;
                        case KeyEvent.VK_UP:
                            // Up gives a negative second offset, (0, -1), and down gives (0, 1).
                            processor.moveMask(0, -1);
                            break;
                        case KeyEvent.VK_RIGHT:
                            processor.moveMask(1, 0);
                            break;
                        case KeyEvent.VK_DOWN:
                            processor.moveMask(0, 1);
                            break;
                        // Any other key causes no move.
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Clicking a component that has this listener makes it the focus owner, which lets its key
     * listener receive the arrow keys that follow.
     */
    protected final MouseAdapter focusManager = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if ((e != null) && ((e.getSource()) instanceof Component)) {
                ((Component) e.getSource()).requestFocus();
                ((Component) e.getSource()).requestFocusInWindow();
            }
        }
    };

    public MoveMaskParametersPanel(MessageManager messageManager) {
        super(messageManager);

        // generateLabel and generateWheelSwitch use keyAdapter and focusManager, which field
        // initialisers have already set by the time this constructor body runs.
        xLabel = generateLabel(messageManager.getMessage("ImPro.Coordinate.X"));
        xEditor = generateWheelSwitch();
        zLabel = generateLabel(messageManager.getMessage("ImPro.Coordinate.Z"));
        zEditor = generateWheelSwitch();
        // Row 0 holds the X label, X editor, Z label and Z editor, and only the editors take extra
        // width, split evenly by their 0.5 weights.
        setLayout(new GridBagLayout());
        GridBagConstraints xLabelConstraints = new GridBagConstraints();
        xLabelConstraints.fill = GridBagConstraints.BOTH;
        xLabelConstraints.gridx = 0;
        xLabelConstraints.gridy = 0;
        xLabelConstraints.weightx = 0;
        xLabelConstraints.weighty = 0;
        add(xLabel, xLabelConstraints);

        GridBagConstraints xEditorConstraints = new GridBagConstraints();
        xEditorConstraints.fill = GridBagConstraints.BOTH;
        xEditorConstraints.gridx = 1;
        xEditorConstraints.gridy = 0;
        xEditorConstraints.weightx = 0.5;
        xEditorConstraints.weighty = 0;
        // The 30-pixel right inset separates the X editor from the Z label.
        xEditorConstraints.insets = new Insets(0, 5, 0, 30);
        add(xEditor, xEditorConstraints);

        GridBagConstraints zLabelConstraints = new GridBagConstraints();
        zLabelConstraints.fill = GridBagConstraints.BOTH;
        zLabelConstraints.gridx = 2;
        zLabelConstraints.gridy = 0;
        zLabelConstraints.weightx = 0;
        zLabelConstraints.weighty = 0;
        add(zLabel, zLabelConstraints);

        GridBagConstraints zEditorConstraints = new GridBagConstraints();
        zEditorConstraints.fill = GridBagConstraints.BOTH;
        zEditorConstraints.gridx = 3;
        zEditorConstraints.gridy = 0;
        zEditorConstraints.weightx = 0.5;
        zEditorConstraints.weighty = 0;
        zEditorConstraints.insets = new Insets(0, 5, 0, 0);
        add(zEditor, zEditorConstraints);

        // The info text fills row 1 across all columns and takes all extra height.
        JTextArea infoArea = new JTextArea(messageManager.getMessage("ImPro.Operation.MoveMask.Info"));
        infoArea.setToolTipText(infoArea.getText());
        infoArea.setFont(GUIUtilities.INFO_FONT);
        // Although it is read-only, the area gets both listeners, so clicking it focuses it and
        // the arrow keys then move the mask.
        infoArea.addMouseListener(focusManager);
        infoArea.addKeyListener(keyAdapter);
        infoArea.setEditable(false);
        infoArea.setOpaque(false);
        infoArea.setBorder(null);
        infoArea.setLineWrap(true);
        infoArea.setWrapStyleWord(true);
        // A zero minimum size lets the area shrink to nothing when the panel is short of space.
        infoArea.setMinimumSize(new Dimension(0, 0));
        infoArea.setPreferredSize(new Dimension(100, 80));
        GridBagConstraints infoAreaConstraints = new GridBagConstraints();
        infoAreaConstraints.fill = GridBagConstraints.BOTH;
        infoAreaConstraints.gridx = 0;
        infoAreaConstraints.gridy = 1;
        infoAreaConstraints.weightx = 1;
        infoAreaConstraints.weighty = 1;
        infoAreaConstraints.gridwidth = GridBagConstraints.REMAINDER;
        infoAreaConstraints.gridheight = GridBagConstraints.REMAINDER;
        add(infoArea, infoAreaConstraints);

        // The panel itself listens too, so a click on empty panel space also takes focus.
        addKeyListener(keyAdapter);
        addMouseListener(focusManager);
    }

    @Override
    public boolean isScrollPaneUseFul() {
        // Returning false keeps this panel out of an automatic scroll pane.
        return false;
    }

    @Override
    public boolean validatePanel() {
        // Always true, because the wheel switches accept the whole int range and nothing else is
        // checked.
        return true;
    }

    @Override
    public void apply() {
        // For example, X at 5 and Z at -3 give one moveMask(5, -3) call. The editors are not
        // reset, so applying twice issues the same call twice.
        int xOffset = (int) xEditor.getValue();
        int yOffset = (int) zEditor.getValue();
        MoveMaskProcessor processor = getProcessor();
        if (processor != null) {
            processor.moveMask(xOffset, yOffset);
        }
    }

    /**
     * Returns null when the weakly held processor manager is gone or has no MoveMask processor.
     * The cast throws ClassCastException if the registered object is of another type.
     */
    protected MoveMaskProcessor getProcessor() {
        MoveMaskProcessor processor = null;
        ProcessorManager processorManager = getProcessorManager();
        if (processorManager != null) {
            processor = (MoveMaskProcessor) processorManager.getProcessor(MoveMask.class);
        }
        return processor;
    }

    @Override
    public void cancel() {
        // nothing to do
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("ImPro.Operation.MoveMask");
    }

    @Override
    public void setDisplayed(boolean displayed) {
        super.setDisplayed(displayed);
        MoveMaskProcessor processor = getProcessor();
        if (processor != null) {
            ImageViewer context = processor.getGraphicalImageContext();
            if (context != null) {
                // Removing first keeps a repeated setDisplayed(true) from
                // registering the listeners twice on the viewer tree. When hiding, removal is all
                // that happens.
                recursiveAddOrRemoveListener(context, false);
            }
            // If context is null, this add does nothing because recursiveAddOrRemoveListener
            // ignores null. Components added to the viewer later get no listeners until
            // setDisplayed runs again.
            if (displayed) {
                recursiveAddOrRemoveListener(context, true);
            }
        }
    }

    /**
     * Walks depth-first and applies the add or remove to comp and every descendant, because AWT
     * delivers mouse and key events to the deepest component, not to its parents. Removing a
     * listener that is not registered has no effect, so the remove-then-add in setDisplayed is
     * harmless.
     */
    protected void recursiveAddOrRemoveListener(Component comp, boolean add) {
        if (comp != null) {
            if (add) {
                comp.addMouseListener(focusManager);
                comp.addKeyListener(keyAdapter);
            } else {
                comp.removeMouseListener(focusManager);
                comp.removeKeyListener(keyAdapter);
            }
            if (comp instanceof Container) {
                for (Component child : ((Container) comp).getComponents()) {
                    recursiveAddOrRemoveListener(child, add);
                }
            }
        }
    }

    protected JLabel generateLabel(String text) {
        JLabel label = GUIUtilities.createNameLabel(text);
        // Labels carry both listeners, so clicking a label also takes focus for the arrow keys.
        label.addKeyListener(keyAdapter);
        label.addMouseListener(focusManager);
        return label;
    }

    protected WheelSwitch generateWheelSwitch() {
        WheelSwitch wheelSwitch = new WheelSwitch();
        // Integer display over the full int range, both bounds included, starting at 0, which
        // means no move.
        wheelSwitch.setFormat("%3d");
        wheelSwitch.setMinValue(Integer.MIN_VALUE);
        wheelSwitch.setMaxValue(Integer.MAX_VALUE);
        wheelSwitch.setMinIncluded(true);
        wheelSwitch.setMaxIncluded(true);
        wheelSwitch.setFormatEditable(false);
        wheelSwitch.setNumberValue(0);
        // The minimum is fixed at the preferred size taken after formatting, so GridBagLayout
        // never squeezes the digits below it.
        wheelSwitch.setMinimumSize(wheelSwitch.getPreferredSize());
        return wheelSwitch;
    }

}
