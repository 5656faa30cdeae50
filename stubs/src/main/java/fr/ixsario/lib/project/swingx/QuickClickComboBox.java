// Stand-in for the outside library fr.ixsario.lib.project (SwingX components): written from its callers.
package fr.ixsario.lib.project.swingx;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A button with a drop-down list of menu items. The arrow shows the items; choosing one runs it
 * and makes it the current item, that the main button shows and runs again in one click.
 */
public class QuickClickComboBox extends JPanel {

    private static final long serialVersionUID = -4007000866390335836L;

    private final List<JMenuItem> items;
    private final JPopupMenu popup;
    private final JButton mainButton;
    private final BasicArrowButton arrowButton;
    private final ActionListener itemListener;
    private final PropertyChangeListener visibilityListener;
    private JMenuItem selectedItem;

    public QuickClickComboBox() {
        super(new BorderLayout(0, 0));
        items = new ArrayList<JMenuItem>();
        popup = new JPopupMenu();
        mainButton = new JButton();
        mainButton.setMargin(new Insets(1, 1, 1, 1));
        mainButton.setFocusable(false);
        mainButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JMenuItem item = selectedItem;
                if ((item != null) && item.isEnabled()) {
                    item.doClick(0);
                }
            }
        });
        arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
        arrowButton.setFocusable(false);
        arrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.show(QuickClickComboBox.this, 0, getHeight());
            }
        });
        itemListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof JMenuItem) {
                    setSelectedItem((JMenuItem) e.getSource());
                }
            }
        };
        visibilityListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateMainButton();
            }
        };
        add(mainButton, BorderLayout.CENTER);
        add(arrowButton, BorderLayout.EAST);
        updateMainButton();
    }

    /**
     * Adds items at the end of the list.
     *
     * @param toAdd The items
     */
    public void addItems(JMenuItem[] toAdd) {
        if (toAdd != null) {
            for (JMenuItem item : toAdd) {
                addItem(item, -1);
            }
        }
    }

    /**
     * Adds an item at the end of the list.
     *
     * @param item The item
     */
    public void addItem(JMenuItem item) {
        addItem(item, -1);
    }

    /**
     * Adds an item.
     *
     * @param item The item
     * @param index Its index in the list; out of the list (e.g. -1) puts it at the end
     */
    public void addItem(JMenuItem item, int index) {
        if ((item != null) && !items.contains(item)) {
            int position = (index < 0) || (index > items.size()) ? items.size() : index;
            items.add(position, item);
            popup.insert(item, position);
            item.addActionListener(itemListener);
            item.addPropertyChangeListener("enabled", visibilityListener);
            item.addPropertyChangeListener("icon", visibilityListener);
            item.addPropertyChangeListener("text", visibilityListener);
            if (selectedItem == null) {
                selectedItem = item;
            }
            updateMainButton();
        }
    }

    /**
     * @param item The item to remove
     */
    public void removeItem(JMenuItem item) {
        if ((item != null) && items.remove(item)) {
            popup.remove(item);
            item.removeActionListener(itemListener);
            item.removePropertyChangeListener("enabled", visibilityListener);
            item.removePropertyChangeListener("icon", visibilityListener);
            item.removePropertyChangeListener("text", visibilityListener);
            if (item == selectedItem) {
                selectedItem = items.isEmpty() ? null : items.get(0);
            }
            updateMainButton();
        }
    }

    /**
     * @return A copy of the items, in list order
     */
    public List<JMenuItem> getItems() {
        return new ArrayList<JMenuItem>(items);
    }

    /**
     * @return The current item, that the main button runs
     */
    public JMenuItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * @param item The item the main button shows and runs
     */
    public void setSelectedItem(JMenuItem item) {
        if ((item == null) || items.contains(item)) {
            selectedItem = item;
            updateMainButton();
        }
    }

    /**
     * Shows the current item on the main button (the first visible item when the current one is
     * hidden).
     */
    protected void updateMainButton() {
        if (((selectedItem == null) || !selectedItem.isVisible()) && !items.isEmpty()) {
            for (JMenuItem item : items) {
                if (item.isVisible()) {
                    selectedItem = item;
                    break;
                }
            }
        }
        JMenuItem item = selectedItem;
        if (item == null) {
            mainButton.setIcon(null);
            mainButton.setText(" ");
            mainButton.setToolTipText(null);
            mainButton.setEnabled(false);
        } else {
            mainButton.setIcon(item.getIcon());
            mainButton.setText(item.getIcon() == null ? item.getText() : null);
            String tooltip = item.getToolTipText();
            mainButton.setToolTipText(tooltip == null ? item.getText() : tooltip);
            mainButton.setEnabled(item.isEnabled());
        }
        arrowButton.setEnabled(!items.isEmpty());
        revalidate();
        repaint();
    }

}
