/*
 * Combines a data-edit panel and a context-data file panel into one parameters page. The edit
 * panel is on top, glue in the middle and the file panel on the bottom row. validatePanel, apply
 * and cancel are delegated to the edit panel. The file panel is told which properties the edit
 * panel shows. Its reload, save, save-as and load buttons each call cancel before their file
 * action, so edits not yet applied are discarded first.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.view.panel.AbstractDataEditPanel;
import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.Icon;

public class ImProEditContextDataPanel extends ParametersPanel {

    private static final long serialVersionUID = -5377401591510943032L;
    
    private final AbstractDataEditPanel<?> dataEditPanel;
    private final ContextDataFileManagementPanel dataFilePanel;
    /**
     * Caller-supplied text returned unchanged by getTitle.
     */
    private final String title;
    
    public ImProEditContextDataPanel(MessageManager messageManager, String title,
                                     ContextDataFileManagementPanel dataFilePanel, AbstractDataEditPanel<?> dataEditPanel) {
        super(messageManager, new GridBagLayout());
        this.title = title;
        this.dataEditPanel = dataEditPanel;
        this.dataFilePanel = dataFilePanel;
        // Rows run in order: edit panel 0, glue 1, file panel 2.
        int row = 0;
        GridBagConstraints dataEditPanelConstraints = new GridBagConstraints();
        dataEditPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        dataEditPanelConstraints.gridx = 0;
        dataEditPanelConstraints.gridy = row++;
        dataEditPanelConstraints.weightx = 1;
        dataEditPanelConstraints.weighty = 0;
        add(dataEditPanel, dataEditPanelConstraints);
        GridBagConstraints glueConstraints = new GridBagConstraints();
        glueConstraints.fill = GridBagConstraints.BOTH;
        glueConstraints.gridx = 0;
        glueConstraints.gridy = row++;
        glueConstraints.weightx = 1;
        // The only row with vertical weight, so extra height goes to the glue and the file panel
        // stays at the bottom.
        glueConstraints.weighty = 1;
        glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), glueConstraints);
        GridBagConstraints dataFilePanelConstraints = new GridBagConstraints();
        dataFilePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        dataFilePanelConstraints.gridx = 0;
        dataFilePanelConstraints.gridy = row++;
        dataFilePanelConstraints.weightx = 1;
        dataFilePanelConstraints.weighty = 0;
        add(dataFilePanel, dataFilePanelConstraints);
        // Runs after both panel fields are assigned, because it reads them and attaches listeners
        // to the file panel's buttons.
        initDataFilePanel();
    }
    
    public AbstractDataEditPanel<?> getDataEditPanel() {
        return dataEditPanel;
    }

    public ContextDataFileManagementPanel getDataFilePanel() {
        return dataFilePanel;
    }
    
    @Override
    public boolean validatePanel() {
        // The result comes from the edit panel's own field checks.
        return dataEditPanel.checkFields();
    }

    @Override
    public void apply() {
        dataEditPanel.sendData();
    }
    
    @Override
    public void cancel() {
        dataEditPanel.cancelCurrentDataEdition();
    }
    
    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Data.Context.Edit");
    }

    @Override
    public String getTitle() {
        return title;
    }

    private void initDataFilePanel() {
        //pass the edit panel's visible properties to the file panel
        dataFilePanel.setVisibleProperties(dataEditPanel.getAllVisibleProperties().toArray(new String[dataEditPanel.getAllVisibleProperties().size()]));
        //listener for buttons in dataFilePanel
        ActionListener reloadAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancelling first drops edits that were not sent through apply, so the edit panel
                // does not hold stale changes when the file is reloaded.
                ImProEditContextDataPanel.this.cancel();
                ImProEditContextDataPanel.this.dataFilePanel.reload();
            }
        };
        dataFilePanel.getReloadButton().addActionListener(reloadAction);
        ActionListener saveAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel also runs before saving, so only data already applied is saved and
                // unapplied edits are lost.
                ImProEditContextDataPanel.this.cancel();
                ImProEditContextDataPanel.this.dataFilePanel.save();
            }
        };
        dataFilePanel.getSaveButton().addActionListener(saveAction);
        ActionListener saveAsAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImProEditContextDataPanel.this.cancel();
                ImProEditContextDataPanel.this.dataFilePanel.saveAs();
            }
        };
        dataFilePanel.getSaveAsButton().addActionListener(saveAsAction);
        ActionListener loadAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The same cancel-then-act order applies when loading another file.
                ImProEditContextDataPanel.this.cancel();
                ImProEditContextDataPanel.this.dataFilePanel.load();
            }
        };
        dataFilePanel.getLoadButton().addActionListener(loadAction);
    }

}
