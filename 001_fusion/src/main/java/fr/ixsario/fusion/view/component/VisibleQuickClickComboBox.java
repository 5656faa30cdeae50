package fr.ixsario.fusion.view.component;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A tool that gathers menu items: its main button shows the last chosen item and runs it in one
 * click, and its arrow lists the visible items to choose another one (which is then run).
 */
public class VisibleQuickClickComboBox extends JPanel {

    private static final long serialVersionUID = -3573015493007221520L;

    protected final List<JMenuItem> items;
    protected final List<JMenuItem> visibleItems;
    protected final JButton mainButton;
    protected final BasicArrowButton arrowButton;
    protected JMenuItem current;

    public VisibleQuickClickComboBox() {
        super(new BorderLayout());
        items = new ArrayList<JMenuItem>();
        visibleItems = new ArrayList<JMenuItem>();
        current = null;
        mainButton = new JButton();
        mainButton.setFocusable(false);
        mainButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (current != null) {
                    current.doClick();
                }
            }
        });
        arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
        arrowButton.setFocusable(false);
        arrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showChoices();
            }
        });
        add(mainButton, BorderLayout.CENTER);
        add(arrowButton, BorderLayout.EAST);
    }

    /**
     * Adds items to choose from. The first visible item is the one the main button runs.
     * 
     * @param menuItems The items.
     */
    public void addItems(JMenuItem[] menuItems) {
        if (menuItems != null) {
            for (JMenuItem item : menuItems) {
                if (item != null) {
                    items.add(item);
                    visibleItems.add(item);
                }
            }
            updateCurrent();
        }
    }

    /**
     * Keeps visible only the items whose name is in a list (ignoring case and surrounding blanks),
     * and hides this tool when none is. A <code>null</code> list changes nothing.
     * 
     * @param names The names.
     */
    public void setVisibleComponents(List<String> names) {
        if (names != null) {
            List<String> noCaseNames = new ArrayList<String>();
            for (String name : names) {
                if (name != null) {
                    noCaseNames.add(name.trim().toLowerCase());
                }
            }
            visibleItems.clear();
            for (JMenuItem item : items) {
                String name = item.getName();
                if ((name != null) && noCaseNames.contains(name.trim().toLowerCase())) {
                    visibleItems.add(item);
                }
            }
            updateCurrent();
            setVisible(!visibleItems.isEmpty());
        }
    }

    protected void updateCurrent() {
        if ((current == null) || !visibleItems.contains(current)) {
            setCurrent(visibleItems.isEmpty() ? null : visibleItems.get(0));
        }
        arrowButton.setEnabled(visibleItems.size() > 1);
    }

    protected void setCurrent(JMenuItem item) {
        current = item;
        if (item == null) {
            mainButton.setIcon(null);
            mainButton.setText(null);
            mainButton.setToolTipText(null);
        } else {
            mainButton.setIcon(item.getIcon());
            mainButton.setText(item.getIcon() == null ? item.getText() : null);
            mainButton.setToolTipText(item.getToolTipText() == null ? item.getText() : item.getToolTipText());
        }
    }

    protected void showChoices() {
        JPopupMenu popup = new JPopupMenu();
        for (final JMenuItem item : visibleItems) {
            JMenuItem choice = new JMenuItem(item.getText(), item.getIcon());
            choice.setToolTipText(item.getToolTipText());
            choice.setEnabled(item.isEnabled());
            choice.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setCurrent(item);
                    item.doClick();
                }
            });
            popup.add(choice);
        }
        popup.show(this, 0, getHeight());
    }

}
