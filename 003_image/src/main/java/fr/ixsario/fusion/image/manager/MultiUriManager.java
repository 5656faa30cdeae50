/*
 * Loads the experiment URIs selected in the URI view one after another, with an optional pause
 * before each step. loadAll shows a progress dialog and, in a background worker, locks the image
 * viewer and collects the selected URIs; done() then stores them in currentURIs and starts the
 * first step through connectNextURI. Each connectNextURI checks off the event thread that the run
 * may go on, then in done() either connects the next URI or refreshes the scan explorer. A later
 * step starts only when setSelected(false) is called, so whoever owns the load must deselect after
 * each step. The run ends when the list is used up or on cancel, and multiLoadingSource is then
 * set to FALSE; canceled, currentURIs and currentIndex are volatile because worker threads and the
 * event thread both read them.
 */
package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.view.ScanExplorer;
import fr.ixsario.fusion.view.UriView;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * A {@link IBooleanTarget} used to manage several connections to URIs, one by one. <br />
 * <b>IMPORTANT NOTE:</b> This object HAS NO mediator. It directly uses {@link UriView} and
 * {@link ScanExplorer}.
 * 
 * @see IBooleanTarget
 * @see UriView
 * @see ScanExplorer
 */
public class MultiUriManager implements IBooleanTarget, IMultiLoader {

    private final ImageViewer imageViewer;
    private final MessageManager messageManager;
    private final UriView uriView;
    private final ScanExplorer scanExplorer;
    private final ProgressDialogContainer progressDialogContainer;
    private volatile boolean canceled;
    private volatile URI[] currentURIs;
    private volatile int currentIndex;
    private final BasicDataSource<Boolean> multiLoadingSource;
    private final BasicDataSource<IStepChecker> stepCheckerSource;
    /**
     * Pause in milliseconds before each step, passed to Thread.sleep; zero or a negative value
     * skips the pause.
     */
    private int timeBetweenLoads;
    private String loadingMessage;

    public MultiUriManager(ImageViewer imageViewer, MessageManager messageManager, UriView uriView, ScanExplorer scanExplorer,
            ProgressDialogContainer progressDialogContainer) {
        super();
        this.imageViewer = imageViewer;
        this.messageManager = messageManager;
        this.uriView = uriView;
        this.scanExplorer = scanExplorer;
        this.progressDialogContainer = progressDialogContainer;
        // Starting canceled, with no URIs and index -1, means a deselection that comes before
        // loadAll only reaches the cleanup branch of connectNextURI and connects nothing.
        canceled = true;
        currentURIs = null;
        currentIndex = -1;
        multiLoadingSource = new BasicDataSource<Boolean>(null);
        multiLoadingSource.setIgnoreDuplicationTest(true);
        stepCheckerSource = new BasicDataSource<IStepChecker>(null);
        stepCheckerSource.setIgnoreDuplicationTest(true);
        setLoadingMessage(null);
    }

    public void addMediator(Mediator<?> mediator) {
        // do nothing (for now, DO NOT USE MEDIATION)
    }

    public void removeMediator(Mediator<?> mediator) {
        // do nothing (for now, DO NOT USE MEDIATION)
    }

    @Override
    public boolean isSelected() {
        // Here, doesn't make sense (for now, DO NOT USE MEDIATION)
        return false;
    }

    public void setSelected(boolean selected) {
        // Deselection means current step is over: go on with next URI
        if (!selected) {
            // Passes the checker that the previous connectNextURI stored, so it can judge whether
            // the step that just ended went well.
            connectNextURI(stepCheckerSource.getData());
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
        // Cancelling gives the viewer back its normal use and tells listeners that the batch
        // stopped; setting false only clears the flag, and loadAll sets TRUE itself.
        if (canceled) {
            ImProUtils.reactivateNormalUse(imageViewer);
            multiLoadingSource.setData(Boolean.FALSE);
        }
    }

    public AbstractDataSource<Boolean> getMultiLoadingSource() {
        return multiLoadingSource;
    }

    public AbstractDataSource<IStepChecker> getStepCheckerSource() {
        return stepCheckerSource;
    }

    /**
     * Launches URIs connection one by one, in the displayed order
     * 
     * @param stepChecker An {@link IStepChecker} based on {@link #stepCheckerSource} (see
     *            {@link #getStepCheckerSource()}).
     */
    @Override
    public void loadAll(final IStepChecker stepChecker) {
        // The flag must be cleared before the workers run, because both check isCanceled and would
        // otherwise stop at once, since the constructor leaves it true.
        setCanceled(false);
        multiLoadingSource.setData(Boolean.TRUE);
        // Prepare progress dialog
        final ProgressDialog dialog = progressDialogContainer.getProgressDialog(uriView);
        dialog.setProgressIndeterminate(true);
        // Automatic closing stays off so the dialog stays open between steps; connectNextURI turns
        // it on only for the last URI.
        dialog.setCloseOnMaxProgress(false);
        dialog.setTitle(loadingMessage);
        dialog.setMainMessage(loadingMessage);
        Logger.getLogger(imageViewer.getApplicationId()).log(Level.INFO, loadingMessage);
        dialog.setProgress(0, (String) null);
        dialog.setAlwaysOnTop(true);
        dialog.pack();
        dialog.setLocationRelativeTo(uriView);
        dialog.setVisible(true);
        dialog.toFront();
        // Lock image loading, recover uris and start the procedure
        if (!isCanceled()) {
            SwingWorker<Collection<URI>, Void> worker = new SwingWorker<Collection<URI>, Void>() {

                @Override
                protected Collection<URI> doInBackground() throws Exception {
                    try {
                        // Lock the image viewer
                        ImageJManager.setActivatedImageViewer(imageViewer.getApplicationId(), imageViewer);
                        // grabLock can throw InterruptedException, so it runs here and not on the
                        // event thread; if it is interrupted, the run is cancelled and no URIs are
                        // fetched.
                        ImageJManager.grabLock(imageViewer.getApplicationId());
                    } catch (InterruptedException e) {
                        Logger.getLogger(imageViewer.getApplicationId()).log(Level.WARNING, "Macro application interrupted", e);
                        setCanceled(true);
                    }
                    // Recover URIs
                    Collection<URI> result;
                    if ((uriView == null) || isCanceled()) {
                        result = null;
                    } else {
                        result = uriView.getSelectedExperimentURIs();
                    }
                    return result;
                }

                @Override
                protected void done() {
                    // If the run was already canceled, only the dialog is hidden here.
                    if (!isCanceled()) {
                        try {
                            Collection<URI> uris = get();
                            if (!isCanceled()) {
                                // An empty or missing selection ends the run at once:
                                // setCanceled(true) restores the viewer and sets
                                // multiLoadingSource to FALSE.
                                if ((uris == null) || uris.isEmpty()) {
                                    setCanceled(true);
                                    dialog.setVisible(false);
                                } else {
                                    // Start the procedure by loading first URI
                                    currentURIs = uris.toArray(new URI[uris.size()]);
                                    // Index 0 names the next URI to connect; connectNextURI raises
                                    // it only after its checks pass.
                                    currentIndex = 0;
                                    connectNextURI(stepChecker);
                                }
                            }
                        } catch (InterruptedException e) {
                            if (!isCanceled()) {
                                setCanceled(true);
                                dialog.setVisible(false);
                            }
                        } catch (ExecutionException e) {
                            Logger.getLogger(imageViewer.getApplicationId()).log(Level.SEVERE, "Error during uri list recovery",
                                    e.getCause());
                            if (!isCanceled()) {
                                setCanceled(true);
                                dialog.setVisible(false);
                            }
                        }
                    } else {
                        dialog.setVisible(false);
                    }
                }
            };
            worker.execute();
        }
    }

    @Override
    public Number getNumberValue() {
        return timeBetweenLoads;
    }

    @Override
    public void setNumberValue(Number value) {
        // A null value counts as 0, so there is no pause between loads.
        timeBetweenLoads = value == null ? 0 : value.intValue();
    }

    @Override
    public void setLoadingMessage(String loadingMessage) {
        // The default message from the message manager is used whenever null is given; the
        // constructor relies on this to set the initial text.
        this.loadingMessage = loadingMessage == null ? messageManager.getMessage("ImPro.Image.Macro.Run.All.Info") : loadingMessage;
    }

    /**
     * Connects to the next URI to load contained in {@link #currentURIs}. <br />
     * Increments {@link #currentIndex}.
     */
    protected void connectNextURI(final IStepChecker stepChecker) {
        // The dialog is fetched here, on the calling thread, so done() can hide it or update it.
        final ProgressDialog dialog = progressDialogContainer.getProgressDialog(uriView);
        // Asynchronously try to make sure that loading should continue
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

            // Per-step copies that doInBackground fills and done() uses, so both phases work on
            // the same list and position.
            protected URI[] uris;
            protected int index;

            @Override
            protected Boolean doInBackground() throws Exception {
                // Storing the checker lets setSelected(false) get it back for the step after this
                // one.
                stepCheckerSource.setData(stepChecker);
                // Work on local copies of currentURIs and currentIndex
                uris = currentURIs;
                index = currentIndex;
                Boolean ok;
                // Any of these conditions ends the run; for example, with 3 URIs and currentIndex
                // 3 after the last step, index >= uris.length fails the check.
                if ((uris == null) || isCanceled() || (index < 0) || (index >= uris.length)
                        || ((stepChecker != null) && !stepChecker.stepFinishedOk())) {
                    ok = Boolean.FALSE;
                } else {
                    if (timeBetweenLoads > 0) {
                        try {
                            Thread.sleep(timeBetweenLoads);
                        } catch (InterruptedException e) {
                            Logger.getLogger(imageViewer.getApplicationId()).log(Level.WARNING, "Macro application interrupted");
                            // An interrupted pause cancels the run but still returns TRUE, so
                            // done() takes its last branch and only hides the dialog.
                            setCanceled(true);
                        }
                    }
                    ok = Boolean.TRUE;
                }
                return ok;
            }

            @Override
            protected void done() {
                try {
                    Boolean ok = get();
                    // Stop branch: the viewer and dialog are reset here only if cancel has not
                    // already done it. Clearing the state afterwards makes later deselections do
                    // nothing until the next loadAll.
                    if ((ok == null) || !ok.booleanValue()) {
                        if (!isCanceled()) {
                            ImProUtils.reactivateNormalUse(imageViewer);
                            dialog.setVisible(false);
                        }
                        currentURIs = null;
                        currentIndex = -1;
                        multiLoadingSource.setData(Boolean.FALSE);
                        stepCheckerSource.setData(null);
                    } else if (!isCanceled()) {
                        StringBuilder builder = new StringBuilder(messageManager.getMessage("ImPro.Image.Experiment"));
                        builder.append(" ");
                        // Worked trace with 3 URIs: currentIndex 0 becomes 1, the dialog shows the
                        // experiment label with 1/3, and uris[0] is connected. On the third step
                        // index 3 equals the length, so the dialog closes at max progress.
                        builder.append(++index);
                        builder.append("/");
                        builder.append(uris.length);
                        currentIndex = index;
                        dialog.setOverallProgressMessage(builder.toString());
                        dialog.setCloseOnMaxProgress(index == uris.length);
                        // In any mode other than experiment mode the URI itself is not used;
                        // refreshing the scan explorer is the step.
                        if (uriView.getSelectionMode() == UriView.UriSelectionMode.MODE_EXPERIMENT) {
                            uriView.connectUri(uris[index - 1], false);
                        } else {
                            scanExplorer.updateScan();
                        }
                    } else {
                        dialog.setVisible(false);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // should never happen
                    e.printStackTrace();
                }
            }

        };
        worker.execute();
    }

}
