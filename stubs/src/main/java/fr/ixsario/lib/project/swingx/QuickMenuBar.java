// Stand-in for the outside library fr.ixsario.lib.project (SwingX components): written from its callers.
package fr.ixsario.lib.project.swingx;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdesktop.swingx.JXTitledSeparator;
import org.jdesktop.swingx.action.ActionContainerFactory;

/**
 * A menu bar built from action paths. A path is a chain of menu titles separated by
 * {@link #PATH_SEPARATOR} (e.g. <code>"Display/Show"</code>): the first title names a menu of the
 * bar, the next ones its sub-menus. Menus are created as paths are used. The empty path names a
 * menu with no title (e.g. a help menu shown by its icon). Items are found by the name of their
 * action. Menu items are made by the bar's {@link ActionContainerFactory}, so state actions give
 * check box items and grouped state actions give mutually exclusive items.
 */
public class QuickMenuBar extends JMenuBar {

    private static final long serialVersionUID = 3386224838922707437L;

    /** Separator of the menu titles in a path. */
    public static final String PATH_SEPARATOR = "/";

    private final ActionContainerFactory actionContainerFactory;
    private final Map<String, String> lastItems;
    private String lastMenu;

    public QuickMenuBar() {
        super();
        actionContainerFactory = new ActionContainerFactory();
        lastItems = new HashMap<String, String>();
        lastMenu = null;
    }

    /**
     * @return The factory that makes this bar's menu items (and may make toolbar buttons for the
     *         same actions)
     */
    public ActionContainerFactory getActionContainerFactory() {
        return actionContainerFactory;
    }

    private static String[] split(String path) {
        String[] titles;
        if ((path == null) || path.isEmpty()) {
            titles = new String[] { "" };
        } else {
            titles = path.split(PATH_SEPARATOR, -1);
        }
        return titles;
    }

    private JMenu getTopMenu(String title) {
        JMenu found = null;
        for (int i = 0; i < getMenuCount(); i++) {
            JMenu menu = getMenu(i);
            if ((menu != null) && title.equals(menu.getText())) {
                found = menu;
                break;
            }
        }
        return found;
    }

    private static JMenu getSubMenu(JMenu parent, String title) {
        JMenu found = null;
        for (Component comp : parent.getMenuComponents()) {
            if ((comp instanceof JMenu) && title.equals(((JMenu) comp).getText())) {
                found = (JMenu) comp;
                break;
            }
        }
        return found;
    }

    /**
     * @param path A menu path
     * @param create Whether missing menus are created
     * @return The menu, or <code>null</code>
     */
    protected JMenu getMenu(String path, boolean create) {
        String[] titles = split(path);
        JMenu menu = getTopMenu(titles[0]);
        if ((menu == null) && create) {
            menu = new JMenu(titles[0]);
            JMenu last = lastMenu == null ? null : getTopMenu(lastMenu);
            if (last == null) {
                add(menu);
            } else {
                add(menu, getComponentIndex(last));
            }
        }
        for (int i = 1; (i < titles.length) && (menu != null); i++) {
            JMenu sub = getSubMenu(menu, titles[i]);
            if ((sub == null) && create) {
                sub = new JMenu(titles[i]);
                insertInMenu(path(titles, i), menu, sub);
            }
            menu = sub;
        }
        return menu;
    }

    private static String path(String[] titles, int end) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < end; i++) {
            if (i > 0) {
                builder.append(PATH_SEPARATOR);
            }
            builder.append(titles[i]);
        }
        return builder.toString();
    }

    private static String normalize(String path) {
        return path(split(path), split(path).length);
    }

    /**
     * Adds a component at the end of a menu, but before the item that must stay last.
     */
    private void insertInMenu(String menuPath, JMenu menu, Component comp) {
        String lastName = lastItems.get(normalize(menuPath));
        JMenuItem last = lastName == null ? null : findItem(menu, lastName);
        if ((last == null) || (last == comp)) {
            menu.add(comp);
        } else {
            JPopupMenu popup = menu.getPopupMenu();
            popup.insert(comp, popup.getComponentIndex(last));
        }
    }

    private static JMenuItem findItem(JMenu menu, String name) {
        JMenuItem found = null;
        if ((menu != null) && (name != null)) {
            for (Component comp : menu.getMenuComponents()) {
                if ((comp instanceof JMenuItem) && !(comp instanceof JMenu)) {
                    JMenuItem item = (JMenuItem) comp;
                    Action action = item.getAction();
                    Object actionName = action == null ? null : action.getValue(Action.NAME);
                    if (name.equals(actionName) || name.equals(item.getText())) {
                        found = item;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Adds an item for an action at the end of a menu (created when missing).
     *
     * @param path The menu path
     * @param action The action
     * @return The new item
     */
    public JMenuItem addAction(String path, Action action) {
        JMenu menu = getMenu(path, true);
        JMenuItem item = actionContainerFactory.createMenuItem(action);
        insertInMenu(path, menu, item);
        revalidate();
        return item;
    }

    /**
     * Adds a separator at the end of a menu (created when missing).
     *
     * @param path The menu path
     */
    public void addSeparator(String path) {
        JMenu menu = getMenu(path, true);
        insertInMenu(path, menu, new JPopupMenu.Separator());
    }

    /**
     * Adds a titled separator at the end of a menu (created when missing).
     *
     * @param path The menu path
     * @param title The separator title
     */
    public void addSeparator(String path, String title) {
        JMenu menu = getMenu(path, true);
        JXTitledSeparator separator = new JXTitledSeparator(title == null ? "" : title);
        separator.setOpaque(false);
        insertInMenu(path, menu, separator);
    }

    /**
     * @param path The menu path
     * @param actionName The name of an item's action
     * @return The item, or <code>null</code>
     */
    public JMenuItem getMenuItem(String path, String actionName) {
        return findItem(getMenu(path, false), actionName);
    }

    /**
     * Removes an item from a menu; a menu left empty is removed too.
     *
     * @param path The menu path
     * @param actionName The name of the item's action
     */
    public void removeItem(String path, String actionName) {
        JMenu menu = getMenu(path, false);
        JMenuItem item = findItem(menu, actionName);
        if (item != null) {
            menu.remove(item);
            if (menu.getMenuComponentCount() == 0) {
                removeMenu(path);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Removes a menu (and what it holds).
     *
     * @param path The menu path
     */
    public void removeMenu(String path) {
        JMenu menu = getMenu(path, false);
        if (menu != null) {
            String[] titles = split(path);
            if (titles.length == 1) {
                remove(menu);
            } else {
                JMenu parent = getMenu(path(titles, titles.length - 1), false);
                if (parent != null) {
                    parent.remove(menu);
                }
            }
            revalidate();
            repaint();
        }
    }

    /**
     * @param path The menu path
     * @param icon The icon of that menu (created when missing)
     */
    public void setMenuIcon(String path, Icon icon) {
        getMenu(path, true).setIcon(icon);
    }

    /**
     * @param path The menu path
     * @param text The tooltip of that menu (created when missing)
     */
    public void setMenuToolTipText(String path, String text) {
        getMenu(path, true).setToolTipText(text);
    }

    /**
     * Moves a menu of the bar.
     *
     * @param title The menu title
     * @param position Its new index in the bar
     */
    public void setMenuPosition(String title, int position) {
        JMenu menu = getTopMenu(title == null ? "" : title);
        if (menu != null) {
            remove(menu);
            int index = Math.max(0, Math.min(position, getComponentCount()));
            add(menu, index);
            revalidate();
            repaint();
        }
    }

    /**
     * Puts a menu of the bar last, and keeps it last as other menus are added.
     *
     * @param title The menu title
     */
    public void setLast(String title) {
        lastMenu = title == null ? "" : title;
        JMenu menu = getTopMenu(lastMenu);
        if (menu != null) {
            remove(menu);
            add(menu);
            revalidate();
            repaint();
        }
    }

    /**
     * Puts an item last in its menu, and keeps it last as other items are added.
     *
     * @param path The menu path
     * @param actionName The name of the item's action
     */
    public void setLastItem(String path, String actionName) {
        lastItems.put(normalize(path), actionName);
        JMenu menu = getMenu(path, false);
        JMenuItem item = findItem(menu, actionName);
        if (item != null) {
            menu.remove(item);
            menu.add(item);
        }
    }

}
