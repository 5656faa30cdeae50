package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

import java.awt.Component;

/**
 * A basic class that can be used to centralize loading progression. <br />
 * Extends {@link IBooleanTarget} to allow enabling / disabling progression.
 */
public class ProgressionManager implements IBooleanTarget {

    /**
     * Starts disabled: progress updates are ignored until setSelected(true).
     */
    protected volatile boolean canProgress;
    protected final ProgressDialogContainer container;
    protected final Component referent;
    /**
     * Serializes read-modify-write on the dialog's progress among callers of this manager. Code
     * outside it does not take this lock.
     */
    protected final Object lock;

    public ProgressionManager(ProgressDialogContainer container, Component referent) {
        super();
        canProgress = false;
        this.container = container;
        this.referent = referent;
        lock = new Object();
    }

    public void addMediator(Mediator<?> mediator) {
        // do nothing (for now, DO NOT USE MEDIATION)
    }

    public void removeMediator(Mediator<?> mediator) {
        // do nothing (for now, DO NOT USE MEDIATION)
    }

    @Override
    public boolean isSelected() {
        return canProgress;
    }

    public void setSelected(boolean selected) {
        canProgress = selected;
    }

    /**
     * Initializes progression value synchronously (on current thread).
     * 
     * @param intMaxProgress Whether to initialize max progression.
     * @param closeOnMaxProgress Not used
     */
    public void notifyInitDefaultValueAllProgressIfPossible(boolean intMaxProgress, boolean closeOnMaxProgress) {
        // Does nothing unless progression is enabled and the container supplies a dialog.
        if (isSelected() && (container != null)) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog != null) {
                synchronized (lock) {
                    dialog.setProgress(0);
                    dialog.setProgressSecond(0);
                    if (intMaxProgress) {
                        // Both maximums are reset to 0.
                        dialog.setMaxProgress(0, 0);
                    }
                }
            }
        }
    }

    /**
     * Increments principal progression value synchronously (on current thread).
     */
    public void notifyProsessFirstIfPossible() {
        if (isSelected() && (container != null)) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog != null) {
                synchronized (lock) {
                    // Read and write are under one lock, so two concurrent increments are not
                    // lost.
                    dialog.setProgress(dialog.getProgress() + 1);
                }
            }
        }
    }

    /**
     * Increments secondary progression value synchronously (on current thread).
     */
    public void notifyProsessSecondIfPossible() {
        if (isSelected() && (container != null)) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog != null) {
                synchronized (lock) {
                    dialog.setProgressSecond(dialog.getProgressSecond() + 1);
                }
            }
        }
    }

    /**
     * Sets maximum progression values synchronously (on current thread).
     * 
     * @param maxFirst Maximum principal progression value.
     * @param maxSecond Maximum secondary progression value.
     */
    public void setMaxProsessIfPossible(int maxFirst, int maxSecond) {
        // Unlike the other methods, the maximum is set even when progression is disabled.
        if (container != null) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog != null) {
                synchronized (lock) {
                    dialog.setMaxProgress(maxFirst, maxSecond);
                }
            }
        }
    }

    /**
     * Returns the {@link ProgressDialog#getProgressSecond()} synchronously (on current thread), or
     * <code>0</code> if progression is disabled or no dialog is available.
     * 
     * @return An <code>int</code> value.
     */
    public int getIndexOperation() {
        int index;
        if (isSelected() && (container != null)) {
            ProgressDialog dialog = container.getProgressDialog(referent);
            if (dialog == null) {
                index = 0;
            } else {
                synchronized (lock) {
                    // Read under the lock so it never interleaves with an increment made through
                    // this manager.
                    index = dialog.getProgressSecond();
                }
            }
        } else {
            index = 0;
        }
        return index;
    }

}
