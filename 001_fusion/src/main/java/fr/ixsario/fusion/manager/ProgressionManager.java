/*
 * Drives a two-level progress dialog from worker threads. Each notify call bumps an atomic counter
 * and posts the new value to the dialog on the Swing event thread. Notifications happen only while
 * this boolean target is selected; setMaxProcessIfPossible ignores that switch. The dialog is
 * fetched from the container for the referent component on each call. A null container makes a
 * call do nothing, while a null dialog still lets the counter advance.
 */
package fr.ixsario.fusion.manager;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

public class ProgressionManager implements IBooleanTarget {

    protected volatile boolean canProgress;
    protected final ProgressDialogContainer container;
    protected final Component referent;
    /**
     * The value sent is the count after incrementing, so the first notification after a reset
     * sends 1.
     */
    protected final AtomicInteger firstProgress;
    protected final AtomicInteger secondProgress;

    public ProgressionManager(ProgressDialogContainer container, Component referent) {
        super();
        canProgress = false;
        this.container = container;
        this.referent = referent;
        this.firstProgress = new AtomicInteger(0);
        this.secondProgress = new AtomicInteger(0);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
    }

    @Override
    public boolean isSelected() {
        return canProgress;
    }

    @Override
    public void setSelected(boolean selected) {
        this.canProgress = selected;
    }

    public void notifyInitDefaultValueAllProgressIfPossible(boolean intMaxProgress, boolean closeOnMaxProgress) {
        if (isSelected() && (container != null)) {
            firstProgress.set(0);
            secondProgress.set(0);
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog != null) {
                // The counters are reset at once, but the dialog is reset later on the event
                // thread. Since invokeLater runs tasks in order, a following setProgress(1) still
                // lands after setProgress(0).
                SwingUtilities.invokeLater(() -> {
                    dialog.setProgress(0);
                    dialog.setProgressSecond(0);
                    if (intMaxProgress) {
                        // Both maxima become 0 only when asked.
                        dialog.setMaxProgress(0, 0);
                    }
                });
            }
        }
    }

    public void notifyProcessFirstIfPossible() {
        if (isSelected() && (container != null)) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            // The count is taken into a local before posting, so each queued update shows its own
            // value even if other threads increment meanwhile.
            int toTransmit = firstProgress.incrementAndGet();
            if (dialog != null) {
                SwingUtilities.invokeLater(() -> {
                    dialog.setProgress(toTransmit);
                });
            }
        }
    }

    public void notifyProcessSecondIfPossible() {
        if (isSelected() && (container != null)) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            int toTransmit = secondProgress.incrementAndGet();
            if (dialog != null) {
                SwingUtilities.invokeLater(() -> {
                    dialog.setProgressSecond(toTransmit);
                });
            }
        }
    }

    public void setMaxProcessIfPossible(int maxFirst, int maxSecond) {
        if (container != null) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog != null) {
                SwingUtilities.invokeLater(() -> {
                    dialog.setMaxProgress(maxFirst, maxSecond);
                });
            }
        }
    }

    /**
     * Counts second-level notifications since the last reset: after three calls to
     * notifyProcessSecondIfPossible it returns 3.
     */
    public int getIndexOperation() {
        return secondProgress.get();
    }

}
