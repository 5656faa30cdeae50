/*
 * Builds a non-modal help dialog where the user picks a macro topic and reads its text. The combo
 * box stores message keys, not display text. Its renderer shows each key as the key's ".Title"
 * message. Its item listener loads the key's ".Definition" and ".HowTo" messages into a label and
 * a read-only text area, then repacks. The listener and renderer are installed before the two keys
 * are added, so the first topic's text is already in place when the grid is laid out and the
 * dialog is first packed.
 */
package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The dialog which display the macro helps. It has 2 modes : how to execute the macros and how to
 * record macros.
 * 
 */
public class MacroHelpDialog extends JDialog {

    private static final long serialVersionUID = 196874716697325498L;

    protected final MessageManager messageManager;

    protected final JPanel mainPanel;
    protected final JLabel functionalityLabel;
    /**
     * Items are message-key prefixes; the renderer and the item listener append ".Title",
     * ".Definition" and ".HowTo" to them to get the shown text.
     */
    protected final JComboBox<String> functionalityComboBox;

    protected final JLabel definitionTitleLabel;
    protected final JLabel definitionValueLabel;

    protected final JLabel howtoLabel;
    protected final JTextArea howtoArea;

    /**
     * Builds a {@link MacroHelpDialog}
     * 
     * @param parent The {@link Window} that opened this dialog
     * @param messageManager The {@link MessageManager}
     */
    public MacroHelpDialog(Window parent, MessageManager messageManager) {
        super(parent, messageManager.getMessage("ImPro.Image.Macro.Help"));

        setModal(false);

        this.messageManager = messageManager;

        // ---------- Init components -------

        definitionValueLabel = new JLabel();
        definitionValueLabel.setFont(GUIUtilities.DEFAULT_FONT);

        definitionTitleLabel =
                GUIUtilities
                        .createNameLabel(this.messageManager.getMessage("ImPro.Image.Macro.Help.Definition"));
        howtoLabel =
                GUIUtilities.createNameLabel(this.messageManager.getMessage("ImPro.Image.Macro.Help.HowTo"));

        // 10 rows by 20 columns is only the minimum preferred size that pack() uses; a longer help
        // text makes the area ask for more room.
        howtoArea = new JTextArea(10, 20);
        howtoArea.setFont(GUIUtilities.DEFAULT_FONT);
        howtoArea.setEditable(false);
        howtoArea.setOpaque(false);
        // With no background fill and no border, the area reads like plain label text on the
        // dialog background.
        howtoArea.setBorder(null);

        functionalityLabel =
                GUIUtilities
                        .createNameLabel(this.messageManager.getMessage("ImPro.Image.Macro.Help.Functionality"));

        functionalityComboBox = new JComboBox<String>();
        functionalityComboBox.setFont(GUIUtilities.DEFAULT_FONT);
        functionalityComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                // A change of selection fires DESELECTED for the old item and SELECTED for the new
                // one; acting only on SELECTED loads the text once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String val = (String) e.getItem();

                    // A null item clears both fields so no text from the previous topic is left
                    // showing.
                    if (val == null) {
                        definitionValueLabel.setText("");
                        howtoArea.setText("");
                    } else {
                        // For example, the key "ImPro.Image.Macro.Help.Record" is looked up as
                        // "ImPro.Image.Macro.Help.Record.Definition" here and
                        // "ImPro.Image.Macro.Help.Record.HowTo" below.
                        definitionValueLabel.setText(messageManager.getMessage(val + ".Definition"));
                        howtoArea.setText(messageManager.getMessage(val + ".HowTo"));
                    }
                    // After setText the caret sits at the end of the new text; moving it back to 0
                    // keeps the start of a long help text in view.
                    howtoArea.setCaretPosition(0);

                    // Correct the dimension of the dialog
                    pack();
                }
            }
        });

        functionalityComboBox.setRenderer(new DefaultListCellRenderer() {

            private static final long serialVersionUID = 8936606535541229757L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {

                JLabel comp =
                        (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                                cellHasFocus);

                // Only String values are translated; anything else, such as a null empty
                // selection, keeps the default renderer text.
                if (value instanceof String) {
                    // Convert the value into the category label
                    comp.setText(messageManager.getMessage(value + ".Title"));
                }

                return comp;
            }
        });

        // Adding the first key to the empty combo box already selects it and fires the listener
        // above, so the help fields are filled here. The setSelectedIndex(0) call then keeps that
        // same selection.
        functionalityComboBox.addItem("ImPro.Image.Macro.Help.Record");
        functionalityComboBox.addItem("ImPro.Image.Macro.Help.Execute");
        functionalityComboBox.setSelectedIndex(0);


        // ========== Layout dialog components ==========

        mainPanel = new JPanel(new GridBagLayout());

        // Row counter for the grid; each "y++" closes a row. This gives row 0 to the topic choice,
        // row 1 to the definition, row 2 to the how-to title and row 3 to the text area.
        int y = 0;

        // Functionality

        GridBagConstraints functionalityLabelConstraints = new GridBagConstraints();
        functionalityLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        functionalityLabelConstraints.gridx = 0;
        functionalityLabelConstraints.gridy = y;
        functionalityLabelConstraints.weightx = 0;
        functionalityLabelConstraints.weighty = 0;
        mainPanel.add(functionalityLabel, functionalityLabelConstraints);

        GridBagConstraints functionalityComboBoxConstraints = new GridBagConstraints();
        functionalityComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
        functionalityComboBoxConstraints.gridx = 1;
        functionalityComboBoxConstraints.gridy = y;
        functionalityComboBoxConstraints.weightx = 0;
        functionalityComboBoxConstraints.weighty = 0;
        mainPanel.add(functionalityComboBox, functionalityComboBoxConstraints);

        GridBagConstraints functionalityGlueConstraints = new GridBagConstraints();
        functionalityGlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        functionalityGlueConstraints.gridx = 2;
        functionalityGlueConstraints.gridy = y++;
        // The glue takes all spare width in the first row, so the label and the combo box keep
        // their preferred widths at the left.
        functionalityGlueConstraints.weightx = 1;
        functionalityGlueConstraints.weighty = 0;
        functionalityGlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(Box.createGlue(), functionalityGlueConstraints);

        // Definition

        GridBagConstraints definitionTitleLabelConstraints = new GridBagConstraints();
        definitionTitleLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        definitionTitleLabelConstraints.gridx = 0;
        definitionTitleLabelConstraints.gridy = y;
        definitionTitleLabelConstraints.weightx = 0;
        definitionTitleLabelConstraints.weighty = 0;
        mainPanel.add(definitionTitleLabel, definitionTitleLabelConstraints);

        GridBagConstraints definitionValueLabelConstraints = new GridBagConstraints();
        definitionValueLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        definitionValueLabelConstraints.gridx = 1;
        definitionValueLabelConstraints.gridy = y++;
        definitionValueLabelConstraints.weightx = 1;
        definitionValueLabelConstraints.weighty = 0;
        // REMAINDER lets the definition text span every column right of its title, and weight 1
        // gives it any extra width when the dialog is widened.
        definitionValueLabelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(definitionValueLabel, definitionValueLabelConstraints);

        // How to

        GridBagConstraints howtoLabelConstraints = new GridBagConstraints();
        howtoLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        howtoLabelConstraints.gridx = 0;
        howtoLabelConstraints.gridy = y++;
        howtoLabelConstraints.weightx = 1;
        howtoLabelConstraints.weighty = 1;
        howtoLabelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        mainPanel.add(howtoLabel, howtoLabelConstraints);

        GridBagConstraints howtoAreaConstraints = new GridBagConstraints();
        howtoAreaConstraints.fill = GridBagConstraints.BOTH;
        howtoAreaConstraints.gridx = 0;
        howtoAreaConstraints.gridy = y++;
        howtoAreaConstraints.weightx = 1;
        howtoAreaConstraints.weighty = 1;
        howtoAreaConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The text area takes the last row and fills both ways. It shares extra height with the
        // how-to title row, which also has weighty 1.
        howtoAreaConstraints.gridheight = GridBagConstraints.REMAINDER;
        mainPanel.add(howtoArea, howtoAreaConstraints);


        setContentPane(mainPanel);
        // This pack sizes the dialog to the finished grid with the first topic's text in it; later
        // topic changes repack from the listener.
        pack();
    }

}
