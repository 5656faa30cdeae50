package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.fusion.image.manager.ParametersPanelManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.ParametersPanelContainer;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;
import fr.ixsario.lib.project.swing.tabbedpane.CloseableTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * The dialog which displays different categories of parameters
 * 
 */
public class ParametersDialog extends ImProChoiceDialog {

    private static final long serialVersionUID = -1701731151699894013L;

    /** The container that provides the components to define the current data (image, cube or both) */
    protected CloseableTabbedPane parametersTabbedPane;

    /** The dialog to display while the apply operation */
    protected ProgressDialog progressDialog;

    protected final ParametersPanelManager parametersPanelManager;

    public ParametersDialog(Window owner, MessageManager messageManager,
            ParametersPanelManager parametersPanelManager) {
        super(owner, messageManager.getMessage("ImPro.View.Parameters"), false, false, true,
                messageManager);

        this.parametersPanelManager = parametersPanelManager;

        initComponents();
        layoutComponents();
    }

    /**
     * Builds and initializes the components of the dialog
     */
    protected void initComponents() {
        // build the parameters tabbed pane
        parametersTabbedPane = new CloseableTabbedPane(JTabbedPane.TOP, SwingConstants.CENTER) {

            private static final long serialVersionUID = 2683809041198314070L;

            // Removal runs under the pane's lock. The container is cancelled before its tab is
            // removed, and marked not displayed only afterwards.
            @Override
            public void removeTabAt(int index) {
                // synchronize to avoid concurrent calls of the removeTab method
                // which may cause ArrayIndexOutOfBoundsException
                synchronized (lock) {
                    // A negative index, such as the -1 returned when a component is not found, is
                    // ignored.
                    if (index > -1) {
                        // remove and "cancel" the current linked parameters panel
                        ParametersPanelContainer container = null;
                        Component comp = getComponentAt(index);
                        if (comp instanceof ParametersPanelContainer) {
                            container = (ParametersPanelContainer) comp;
                            container.cancel();
                        }
                        super.removeTabAt(index);

                        // second if in the case where the linked tab is managed in a new panel and is not
                        // linked to a view (i.e. treatment histo whose displayable view is itself)
                        if (container != null) {
                            container.setDisplayed(false);
                        }

                        // if there are no more tabs, close the dialog
                        if (getTabCount() == 0) {
                            ParametersDialog.this.cancel();
                            ParametersDialog.this.closeDialog();
                        }
                    }
                }
            }
        };

        applyButtonDialog.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Apply"));
        applyButtonDialog.setText(messageManager.getMessage("ImPro.Apply"));

        // initializes the progress dialog
        progressDialog = new ProgressDialog();
        // Modal, so input to this dialog is blocked while an apply runs in the background.
        progressDialog.setModal(true);
        progressDialog.setProgressIndeterminate(true);
        progressDialog.setMainPanelBackground(Color.WHITE);
        progressDialog.setMainPanelBorder(new LineBorder(Color.BLACK, 1));
    }

    /**
     * Layouts dialog components
     */
    private void layoutComponents() {
        setMainPanel(parametersTabbedPane);
    }

    /**
     * Currently displays the parameters panel of the specified type
     * 
     * @param type The type of the panel to display
     */
    public void addTab(int type) {
        // A type the manager has no panel for does nothing. A panel already in a tab is only
        // selected, never added twice.
        final ParametersPanelContainer scroll = parametersPanelManager.get(type);
        if (scroll != null) {
            if (parametersTabbedPane.indexOfComponent(scroll) < 0) {
                parametersTabbedPane.addTab(scroll.getPanelTitle(), scroll.getPanelIcon(), scroll);
            }
            parametersTabbedPane.setSelectedComponent(scroll);
            pack();
            // The dialog is centred on its owner only when it is first shown, so a dialog the user
            // has moved stays where it is.
            if (!isVisible()) {
                setLocationRelativeTo(getOwner());
            }
            setVisible(true);

            // set display flag on all tabs
            for (int i = 0; i < parametersTabbedPane.getTabCount(); ++i) {
                Component comp = parametersTabbedPane.getComponentAt(i);
                if (comp instanceof ParametersPanelContainer) {
                    ((ParametersPanelContainer) comp).setDisplayed(true);
                } else if (comp instanceof ParametersPanel) {
                    ((ParametersPanel) comp).setDisplayed(true);
                }
            }

            // Focus is requested later, after the dialog is visible and the tab is selected.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    scroll.getPanel().requestFocus();
                    scroll.getPanel().requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Returns whether the parameters panel of the specified type is present in the dialog
     * 
     * @param typeParam The type of the parameters panel to check
     * @return <code>true</code> if the parameters panel of the specified type is present in the dialog
     */
    public boolean isPresent(int typeParam) {
        // Checks the manager only, so this does not tell whether a tab for the type is currently
        // open.
        return parametersPanelManager.get(typeParam) != null;
    }

    @Override
    protected boolean validateDialog() {
        boolean valid = true;

        // addTab only adds ParametersPanelContainer tabs, which makes this cast hold. With no tab
        // selected the dialog counts as valid.
        final ParametersPanelContainer selectedScroll =
                (ParametersPanelContainer) parametersTabbedPane.getSelectedComponent();
        if (selectedScroll != null) {
            valid &= selectedScroll.validatePanel();
        }

        return valid;
    }

    @Override
    protected String getInvalidFieldsErrorMessage() {
        final ParametersPanelContainer selectedScroll =
                (ParametersPanelContainer) parametersTabbedPane.getSelectedComponent();
        String message = selectedScroll.getInvalidFieldsErrorMessage();
        // A null or blank panel message falls back to the superclass message.
        if (message == null || message.trim().isEmpty()) {
            message = super.getInvalidFieldsErrorMessage();
        }
        return message;
    }

    @Override
    protected void apply() {
        // apply the selected action
        final ParametersPanelContainer selectedScroll =
                (ParametersPanelContainer) parametersTabbedPane.getSelectedComponent();
        if (selectedScroll != null) {
            // use a SwingWorker to apply in background

            SwingWorker<Throwable, Void> worker = new SwingWorker<Throwable, Void>() {

                @Override
                protected Throwable doInBackground() throws Exception {
                    Throwable result = null;
                    // Locking on the dialog's panel manager makes applies started in quick
                    // succession run one at a time. Not on the dialog itself: AWT locks it too,
                    // from the event thread, while a panel's apply may wait for that thread.
                    synchronized (parametersPanelManager) {
                        try {
                            selectedScroll.apply();
                        } catch (Throwable t) {
                            // Any Throwable, including errors, is returned instead of thrown, so
                            // done() can report it.
                            result = t;
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            progressDialog.setVisible(false);
                        }
                    });
                    Throwable result;
                    try {
                        // An InterruptedException is reported as it is. An ExecutionException is
                        // unwrapped to the cause that apply raised.
                        result = get();
                    } catch (InterruptedException e) {
                        result = e;
                    } catch (ExecutionException e) {
                        result = e.getCause();
                    }
                    if (result != null) {
                        result.printStackTrace();
                        final StringBuilder messageBuffer = new StringBuilder();
                        messageBuffer.append(messageManager.getMessage("ImPro.Error.Default"));
                        messageBuffer.append(":\n");
                        messageBuffer.append(result.getMessage());
                        result.printStackTrace();
                        messageBuffer.append(":\n");
                        messageBuffer.append(messageManager.getMessage("ImPro.Error.Info.Console"));
                        JOptionPane.showMessageDialog(ParametersDialog.this, messageBuffer.toString(), //
                                messageManager.getMessage("ImPro.Error"), //
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            // display the progress dialog in the event dispatch thread
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    final ImageIcon icon = (ImageIcon) selectedScroll.getPanelIcon();
                    progressDialog.setIconImage(icon == null ? null : icon.getImage());
                    progressDialog.setTitle(selectedScroll.getPanelTitle());
                    progressDialog.pack();
                    progressDialog.setLocationRelativeTo(ParametersDialog.this);
                    progressDialog.setMainMessage(selectedScroll.getPanelTitle());
                    progressDialog.setVisible(true);
                }
            });
            // The show request is queued before the worker starts, so it always runs before the
            // hide queued from done(). The modal dialog therefore cannot be left open.
            worker.execute();
        }
    }

    @Override
    protected void cancel() {
        parametersPanelManager.cancel();
    }

    @Override
    public void closeDialog() {
        // Display flags are cleared on every tab only after the superclass has closed the dialog.
        super.closeDialog();

        // set display flag off on all tabs
        for (int i = 0; i < parametersTabbedPane.getTabCount(); ++i) {
            Component comp = parametersTabbedPane.getComponentAt(i);
            if (comp instanceof ParametersPanelContainer) {
                ((ParametersPanelContainer) comp).setDisplayed(false);
            } else if (comp instanceof ParametersPanel) {
                ((ParametersPanel) comp).setDisplayed(false);
            }
        }
    }
}
