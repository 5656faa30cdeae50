/*
 * Customizes the inherited log viewer. After the base components are built, it removes the borders
 * of the management panel and its scroll pane. It stacks the panel's contents vertically, presets
 * the level combo box to Level.ALL, then adds the text filter and buttons. It also requests a
 * left-right split with a proportion of 0.7.
 */
package fr.ixsario.fusion.image.log;

import ch.qos.logback.classic.Level;

import fr.ixsario.lib.project.application.logging.LogViewer;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.Icons;
import fr.ixsario.lib.project.swing.panel.ALogViewer;

import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class FoxtrotLogViewer extends LogViewer {

    private static final long serialVersionUID = 878760829960811245L;

    public FoxtrotLogViewer(String applicationIdForErrorFeedback, MessageManager messageManager, Icons icons) {
        super(applicationIdForErrorFeedback, messageManager, icons);
    }

    public FoxtrotLogViewer(String applicationId) {
        super(applicationId);
    }

    @Override
    protected void buildComponents() {
        // Super runs first so the empty borders set below replace whatever borders it applied.
        super.buildComponents();
        managementPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        managementScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    protected void layoutManagmentPanel() {
        managementPanel.setLayout(new VerticalFlowLayout(0, 10, 5));
        // Keep the panel and its container laid out when the panel is resized
        managementPanel.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                managementPanel.revalidate();
                Container parent = managementPanel.getParent();
                // Only a Swing parent is revalidated and repainted, because those calls exist on
                // JComponent; a plain AWT parent is skipped.
                if (parent instanceof JComponent) {
                    JComponent parentComponent = (JComponent) parent;
                    parentComponent.revalidate();
                    parentComponent.repaint();
                }
                FoxtrotLogViewer.this.repaint();
            }
        });
        // Level.ALL is selected before the filter and buttons are added, so no level is filtered
        // out initially.
        levelComboBox.setSelectedItem(Level.ALL);
        addTextFilter();
        addButtons();
    }

    protected double getLogComponentPreferredSplitProportion() {
        return 0.7;
    }

    protected ALogViewer.SplitManagement getPreferredSplitManagement() {
        return ALogViewer.SplitManagement.LEFT_RIGHT;
    }

}
