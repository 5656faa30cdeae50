/*
 * A Swing panel that edits a region of interest (x, z, width, height) held by an IImageRoiManager,
 * using four numeric fields and three icon buttons laid out in a two-row grid. The manager is held
 * weakly, and each operation first recovers it, skipping its work when none comes back. Typing in
 * a field fires a ROI property change carrying bounds relative to the manager's current x/z. Enter
 * pushes one value, Apply pushes all four, Cancel or Escape reload the manager's values, and Clear
 * empties the fields and resets the manager. updateFields goes the other way, turning relative
 * bounds back into absolute field values.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.ref.WeakReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * A {@link ParametersPanel} made to show and modify a {@link IImageRoiManager}'s roi
 */
public class ImageRoiParametersPanel extends ParametersPanel implements ActionListener, KeyListener {

    private static final long serialVersionUID = 8812973374070421057L;

    /**
     * Property name fired on every field edit; the old value is always null, so
     * PropertyChangeSupport never suppresses the event as unchanged and listeners see each
     * keystroke.
     */
    public static final String ROI = "ROI";

    /**
     * Shared by all instances and returned by getIcon; the three protected icons below decorate
     * the cancel, clear and apply buttons.
     */
    public static final ImageIcon ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Roi");
    protected static final ImageIcon CANCEL = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Refresh");
    protected static final ImageIcon CLEAR = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro.Clear");
    protected static final ImageIcon APPLY = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Ok");

    protected static final String DEFAULT_POSITION = "0";

    protected final JLabel roiXLabel, roiZLabel, roiWidthLabel, roiHeightLabel;
    protected final StateFocusNumberTextField roiX, roiZ, roiWidth, roiHeight;
    protected final JButton cancelButton, clearButton, applyButton;
    /**
     * A weak reference does not keep the manager reachable, so every use goes through
     * ObjectUtils.recoverObject and must handle a missing manager.
     */
    protected final WeakReference<IImageRoiManager> imageRoiManagerRef;
    protected final String title;

    /**
     * Builds a new ImageRoiParametersPanel
     * 
     * @param messageManager The {@link MessageManager} to use
     * @param imageRoiManager The {@link IImageRoiManager}
     */
    public ImageRoiParametersPanel(final MessageManager messageManager, final IImageRoiManager imageRoiManager) {
        super(messageManager, new GridBagLayout());
        // The title is resolved once here, so getTitle does not follow a later change of the
        // message source.
        this.title = messageManager.getMessage("ImPro.Image.Roi");
        // A null manager leaves the reference itself null rather than wrapping null.
        imageRoiManagerRef = (imageRoiManager == null ? null : new WeakReference<IImageRoiManager>(imageRoiManager));
        roiXLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Roi.X"));
        roiX = generateTextField();
        roiZLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Roi.Z"));
        roiZ = generateTextField();
        roiWidthLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Roi.Width"));
        roiWidth = generateTextField();
        roiHeightLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Roi.Height"));
        roiHeight = generateTextField();
        cancelButton = generateButton("ImPro.Image.Roi.Cancel", CANCEL);
        clearButton = generateButton("ImPro.Image.Roi.Clear", CLEAR);
        applyButton = generateButton("ImPro.Image.Roi.Apply", APPLY);

        // x is the grid column and y the row; each component takes the current column and
        // post-increments it, so row 0 holds X label, X field, width label, width field, cancel
        // and apply in columns 0 to 5.
        int x = 0, y = 0;
        // Add "ROI X" label
        GridBagConstraints roiXLabelConstraints = new GridBagConstraints();
        roiXLabelConstraints.fill = GridBagConstraints.NONE;
        roiXLabelConstraints.gridx = x++;
        roiXLabelConstraints.gridy = y;
        roiXLabelConstraints.weightx = 0;
        roiXLabelConstraints.weighty = 0;
        roiXLabelConstraints.insets = new Insets(5, 5, 10, 5);
        add(roiXLabel, roiXLabelConstraints);
        // Add "ROI X" field
        GridBagConstraints roiXConstraints = new GridBagConstraints();
        roiXConstraints.fill = GridBagConstraints.HORIZONTAL;
        roiXConstraints.gridx = x++;
        roiXConstraints.gridy = y;
        // Each field has weightx 0.5, so the fields share any extra horizontal space while labels
        // and buttons keep their natural width.
        roiXConstraints.weightx = 0.5;
        roiXConstraints.weighty = 0;
        roiXConstraints.insets = new Insets(5, 0, 10, 10);
        add(roiX, roiXConstraints);
        // Add "ROI Width" label
        GridBagConstraints roiWidthLabelConstraints = new GridBagConstraints();
        roiWidthLabelConstraints.fill = GridBagConstraints.NONE;
        roiWidthLabelConstraints.gridx = x++;
        roiWidthLabelConstraints.gridy = y;
        roiWidthLabelConstraints.weightx = 0;
        roiWidthLabelConstraints.weighty = 0;
        roiWidthLabelConstraints.insets = new Insets(5, 0, 10, 5);
        add(roiWidthLabel, roiWidthLabelConstraints);
        // Add "ROI Width" field
        GridBagConstraints roiWidthConstraints = new GridBagConstraints();
        roiWidthConstraints.fill = GridBagConstraints.HORIZONTAL;
        roiWidthConstraints.gridx = x++;
        roiWidthConstraints.gridy = y;
        roiWidthConstraints.weightx = 0.5;
        roiWidthConstraints.weighty = 0;
        // The wider right inset separates the field columns from the button column.
        roiWidthConstraints.insets = new Insets(5, 0, 10, 20);
        add(roiWidth, roiWidthConstraints);
        // Add cancel button
        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.fill = GridBagConstraints.NONE;
        cancelButtonConstraints.gridx = x++;
        cancelButtonConstraints.gridy = y;
        cancelButtonConstraints.weightx = 0;
        cancelButtonConstraints.weighty = 0;
        cancelButtonConstraints.insets = new Insets(5, 0, 10, 10);
        add(cancelButton, cancelButtonConstraints);
        // Add "apply" button
        GridBagConstraints applyButtonConstraints = new GridBagConstraints();
        applyButtonConstraints.fill = GridBagConstraints.VERTICAL;
        // Column x is not incremented here, but y is, so the next components go to row 1; with
        // gridheight 2 and vertical fill, apply stretches beside both rows.
        applyButtonConstraints.gridx = x;
        applyButtonConstraints.gridy = y++;
        applyButtonConstraints.weightx = 0;
        applyButtonConstraints.weighty = 0;
        applyButtonConstraints.gridheight = 2;
        applyButtonConstraints.insets = new Insets(5, 0, 5, 5);
        add(applyButton, applyButtonConstraints);
        // Row 1 restarts at column 0, so Z, height and clear line up under X, width and cancel.
        x = 0;
        // Add "ROI Z" label
        GridBagConstraints roiZLabelConstraints = new GridBagConstraints();
        roiZLabelConstraints.fill = GridBagConstraints.NONE;
        roiZLabelConstraints.gridx = x++;
        roiZLabelConstraints.gridy = y;
        roiZLabelConstraints.weightx = 0;
        roiZLabelConstraints.weighty = 0;
        roiZLabelConstraints.insets = new Insets(0, 5, 5, 5);
        add(roiZLabel, roiZLabelConstraints);
        // Add "ROI Z" field
        GridBagConstraints roiZConstraints = new GridBagConstraints();
        roiZConstraints.fill = GridBagConstraints.HORIZONTAL;
        roiZConstraints.gridx = x++;
        roiZConstraints.gridy = y;
        roiZConstraints.weightx = 0.5;
        roiZConstraints.weighty = 0;
        roiZConstraints.insets = new Insets(0, 0, 5, 10);
        add(roiZ, roiZConstraints);
        // Add "ROI Height" label
        GridBagConstraints roiHeightLabelConstraints = new GridBagConstraints();
        roiHeightLabelConstraints.fill = GridBagConstraints.NONE;
        roiHeightLabelConstraints.gridx = x++;
        roiHeightLabelConstraints.gridy = y;
        roiHeightLabelConstraints.weightx = 0;
        roiHeightLabelConstraints.weighty = 0;
        roiHeightLabelConstraints.insets = new Insets(0, 0, 5, 5);
        add(roiHeightLabel, roiHeightLabelConstraints);
        // Add "ROI Height" field
        GridBagConstraints roiHeightConstraints = new GridBagConstraints();
        roiHeightConstraints.fill = GridBagConstraints.HORIZONTAL;
        roiHeightConstraints.gridx = x++;
        roiHeightConstraints.gridy = y;
        roiHeightConstraints.weightx = 0.5;
        roiHeightConstraints.weighty = 0;
        roiHeightConstraints.insets = new Insets(0, 0, 5, 20);
        add(roiHeight, roiHeightConstraints);
        // Add clear button
        GridBagConstraints clearButtonConstraints = new GridBagConstraints();
        clearButtonConstraints.fill = GridBagConstraints.NONE;
        clearButtonConstraints.gridx = x;
        clearButtonConstraints.gridy = y++;
        clearButtonConstraints.weightx = 0;
        clearButtonConstraints.weighty = 0;
        clearButtonConstraints.insets = new Insets(0, 0, 5, 10);
        add(clearButton, clearButtonConstraints);
    }

    /**
     * Reads the fields without rewriting them and makes x/z relative to the manager's current
     * origin; unparsable x/z count as 0, width/height as -1. Example: manager x 100, field "120"
     * gives rect.x 20, but an empty field gives 0 - 100 = -100. Returns null when no manager is
     * recovered.
     */
    protected Rectangle getAdaptedEditingRoiBounds() {
        Rectangle roiBounds = null;
        IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
        if (imageRoiManager != null) {
            int roiX = getTextFieldValue(this.roiX, 0, false) - imageRoiManager.getRoiX(),
                    roiZ = getTextFieldValue(this.roiZ, 0, false) - imageRoiManager.getRoiZ(),
                    roiWidth = getTextFieldValue(this.roiWidth, -1, false),
                    roiHeight = getTextFieldValue(this.roiHeight, -1, false);
            roiBounds = new Rectangle(roiX, roiZ, roiWidth, roiHeight);
        }
        return roiBounds;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Final fields are still null while the superclass constructor runs, so each component is
        // null-checked in case this override is called before they are assigned.
        super.setEnabled(enabled);
        if (roiX != null) {
            roiX.setEnabled(enabled);
        }
        if (roiZ != null) {
            roiZ.setEnabled(enabled);
        }
        if (roiWidth != null) {
            roiWidth.setEnabled(enabled);
        }
        if (roiHeight != null) {
            roiHeight.setEnabled(enabled);
        }
        if (clearButton != null) {
            clearButton.setEnabled(enabled);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
        if (applyButton != null) {
            applyButton.setEnabled(enabled);
        }
    }

    protected StateFocusNumberTextField generateTextField() {
        // The anonymous subclass hooks each document change to fire the ROI property, giving
        // listeners a live preview before anything is pushed to the manager.
        StateFocusNumberTextField textField = new StateFocusNumberTextField(false, false, false, messageManager) {

            private static final long serialVersionUID = -6442611870923368149L;

            @Override
            protected void documentUpdate() {
                super.documentUpdate();
                ImageRoiParametersPanel.this.firePropertyChange(ROI, null,
                        ImageRoiParametersPanel.this.getAdaptedEditingRoiBounds());
            }

        };
        textField.setColumns(30);
        textField.setFont(GUIUtilities.DEFAULT_FONT);
        // Pinning the minimum size to the preferred 30-column size stops GridBagLayout from
        // collapsing the field when it falls back to minimum sizes.
        textField.setMinimumSize(textField.getPreferredSize());
        textField.setNoValueText("");
        textField.setNoValueBackground(Color.WHITE);
        textField.setBackground(Color.WHITE);
        // Enter in a field reaches actionPerformed, and Escape reaches keyPressed; both dispatch
        // on the event source.
        textField.addActionListener(this);
        textField.addKeyListener(this);
        return textField;
    }

    /**
     * Buttons show only the icon; the key is used as a message key for the tooltip, and clicks
     * route to actionPerformed.
     */
    protected JButton generateButton(String key, final ImageIcon icon) {
        final JButton button = new JButton(icon);
        button.setToolTipText(messageManager.getMessage(key));
        button.addActionListener(this);
        return button;
    }

    @Override
    public boolean validatePanel() {
        // no verification needed
        return true;
    }

    /**
     * Pushes all four fields at once, the same path the apply button takes.
     */
    @Override
    public void apply() {
        IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
        if (imageRoiManager != null) {
            applyNoCheck(imageRoiManager);
        }
    }

    /**
     * Passing true normalises each field, rewriting parsed text such as " 42 " as "42" and
     * emptying text that does not parse. Missing x/z become 0 and missing width/height become -1,
     * the same values clearRoiNoCheck uses to reset. Values are absolute, unlike the relative
     * rectangle fired while typing.
     */
    protected void applyNoCheck(final IImageRoiManager imageRoiManager) {
        int x = getTextFieldValue(roiX, 0, true);
        int z = getTextFieldValue(roiZ, 0, true);
        int width = getTextFieldValue(roiWidth, -1, true);
        int height = getTextFieldValue(roiHeight, -1, true);
        imageRoiManager.setDesiredRoi(x, z, width, height);
    }

    @Override
    public void cancel() {
        // Reverts all four fields to the manager's values without changing the manager.
        IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
        if (imageRoiManager != null) {
            cancelNoCheck(imageRoiManager);
        }
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Events are ignored while the panel is disabled. Enter in a field updates only that one
        // coordinate; buttons act on the whole roi.
        if (e != null && isEnabled()) {
            IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
            if (imageRoiManager != null) {
                if (e.getSource() == roiX) {
                    imageRoiManager.setDesiredRoiX(getTextFieldValue(roiX, 0, true));
                } else if (e.getSource() == roiZ) {
                    imageRoiManager.setDesiredRoiZ(getTextFieldValue(roiZ, 0, true));
                } else if (e.getSource() == roiWidth) {
                    imageRoiManager.setDesiredRoiWidth(getTextFieldValue(roiWidth, -1, true));
                } else if (e.getSource() == roiHeight) {
                    imageRoiManager.setDesiredRoiHeight(getTextFieldValue(roiHeight, -1, true));
                } else if (e.getSource() == cancelButton) {
                    cancelNoCheck(imageRoiManager);
                } else if (e.getSource() == clearButton) {
                    clearRoiNoCheck(imageRoiManager);
                } else if (e.getSource() == applyButton) {
                    applyNoCheck(imageRoiManager);
                }
            }
        }
    }

    @Override
    public void keyPressed(final KeyEvent e) {
        if (e != null) {
            int keyCode = e.getKeyCode();
            // Escape reverts only the field it was pressed in. On cancel or clear it acts like a
            // click, and on the apply button it does nothing.
            if (keyCode == KeyEvent.VK_ESCAPE && isEnabled()) {
                IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
                if (imageRoiManager != null) {
                    if (e.getSource() == roiX) {
                        cancelRoiXNoCheck(imageRoiManager);
                    } else if (e.getSource() == roiZ) {
                        cancelRoiZNoCheck(imageRoiManager);
                    } else if (e.getSource() == roiWidth) {
                        cancelRoiWidthNoCheck(imageRoiManager);
                    } else if (e.getSource() == roiHeight) {
                        cancelRoiHeightNoCheck(imageRoiManager);
                    } else if (e.getSource() == cancelButton) {
                        cancelNoCheck(imageRoiManager);
                    } else if (e.getSource() == clearButton) {
                        clearRoiNoCheck(imageRoiManager);
                    }
                }
            }
        }
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        // nothing to do
    }

    @Override
    public void keyTyped(final KeyEvent e) {
        // nothing to do
    }

    /**
     * Clear roi
     */
    public void clearRoi() {
        IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
        if (imageRoiManager != null) {
            clearRoiNoCheck(imageRoiManager);
        }
    }

    /**
     * Displays a value in a field, marking the field as user-edited when the value differs from the original one
     * 
     * @param field The field to update
     * @param value The value to display
     * @param originalValue The value currently known by the roi manager
     */
    protected void applyEditingValueToField(final StateFocusNumberTextField field, final int value,
            final int originalValue) {
        // A value equal to the manager's goes in through setNumberValue, as cancel does. A
        // different one is set as raw text and flagged with setUserState so the field shows a
        // pending edit.
        if (value == originalValue) {
            field.setNumberValue(Integer.toString(value));
        } else {
            field.setText(Integer.toString(value));
            field.setUserState();
        }
    }

    /**
     * Updates {@link ImageRoiParametersPanel} fields, by taking a new {@link Rectangle} (roi border)
     * and translating it
     * 
     * @param rect The new roi border
     */
    public void updateFields(final Rectangle rect) {
        if (rect != null) {
            IImageRoiManager imageRoiManager = (IImageRoiManager) ObjectUtils.recoverObject(imageRoiManagerRef);
            if (imageRoiManager != null) {
                // rect is relative to the manager's origin and its y maps to Z. Example: manager x
                // 100, z 10, rect (20, 5, 50, 40) gives fields 120 and 15, both flagged since they
                // differ from 100 and 10. Width and height are compared directly with the
                // manager's.
                applyEditingValueToField(roiX, rect.x + imageRoiManager.getRoiX(), imageRoiManager.getRoiX());
                applyEditingValueToField(roiZ, rect.y + imageRoiManager.getRoiZ(), imageRoiManager.getRoiZ());
                applyEditingValueToField(roiWidth, rect.width, imageRoiManager.getRoiWidth());
                applyEditingValueToField(roiHeight, rect.height, imageRoiManager.getRoiHeight());
            }
        }
    }

    protected void cancelNoCheck(final IImageRoiManager imageRoiManager) {
        cancelRoiXNoCheck(imageRoiManager);
        cancelRoiZNoCheck(imageRoiManager);
        cancelRoiWidthNoCheck(imageRoiManager);
        cancelRoiHeightNoCheck(imageRoiManager);
    }

    protected void cancelRoiXNoCheck(final IImageRoiManager imageRoiManager) {
        // An X the manager reports as unset empties the field instead of showing a number; the
        // three methods below follow the same rule for their coordinate.
        roiX.setNumberValue(imageRoiManager.isRoiXSet() ? Integer.toString(imageRoiManager.getRoiX()) : "");
    }

    protected void cancelRoiZNoCheck(final IImageRoiManager imageRoiManager) {
        roiZ.setNumberValue(imageRoiManager.isRoiZSet() ? Integer.toString(imageRoiManager.getRoiZ()) : "");
    }

    protected void cancelRoiWidthNoCheck(final IImageRoiManager imageRoiManager) {
        roiWidth.setNumberValue(
                imageRoiManager.isRoiWidthSet() ? Integer.toString(imageRoiManager.getRoiWidth()) : "");
    }

    protected void cancelRoiHeightNoCheck(final IImageRoiManager imageRoiManager) {
        roiHeight.setNumberValue(
                imageRoiManager.isRoiHeightSet() ? Integer.toString(imageRoiManager.getRoiHeight()) : "");
    }

    /**
     * Unlike typing, clearing pushes to the manager at once, resetting it to origin (0, 0) with
     * width and height -1.
     */
    protected void clearRoiNoCheck(final IImageRoiManager imageRoiManager) {
        roiX.setNumberValue("");
        roiZ.setNumberValue("");
        roiWidth.setNumberValue("");
        roiHeight.setNumberValue("");
        imageRoiManager.setDesiredRoi(0, 0, -1, -1);
    }

    protected int getTextFieldValue(final StateFocusNumberTextField field, final int defaultValue,
            final boolean apply) {
        int value;
        try {
            // Integer.parseInt rejects empty, non-numeric and out-of-int-range text (for example
            // "99999999999"), and the catch also covers a null text, so all such cases yield
            // defaultValue. With apply true, the field is rewritten as the parsed number or
            // emptied.
            value = Integer.parseInt(field.getText().trim());
            if (apply) {
                field.setNumberValue(Integer.toString(value));
            }
        } catch (Exception e) {
            value = defaultValue;
            if (apply) {
                field.setNumberValue("");
            }
        }
        return value;
    }
}
