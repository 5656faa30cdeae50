// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): the pop-up menu of a chart.
package fr.ixsario.comete.swing.chart.util;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The pop-up menu of a chart.
 */
public class ChartMenu extends JPopupMenu {

    private static final long serialVersionUID = -6022346216436125573L;

    protected final JMenuItem settingsSaveMenuItem;
    protected final JMenuItem settingsLoadMenuItem;
    protected final JMenuItem resetZoomMenuItem;

    public ChartMenu() {
        super();
        resetZoomMenuItem = new JMenuItem("Reset zoom");
        settingsSaveMenuItem = new JMenuItem("Save settings");
        settingsLoadMenuItem = new JMenuItem("Load settings");
        add(resetZoomMenuItem);
        addSeparator();
        add(settingsSaveMenuItem);
        add(settingsLoadMenuItem);
    }

    public JMenuItem getSettingsSaveMenuItem() {
        return settingsSaveMenuItem;
    }

    public JMenuItem getSettingsLoadMenuItem() {
        return settingsLoadMenuItem;
    }

    public JMenuItem getResetZoomMenuItem() {
        return resetZoomMenuItem;
    }
}
