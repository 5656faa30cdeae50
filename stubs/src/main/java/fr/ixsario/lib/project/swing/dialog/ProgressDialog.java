// Stand-in for the outside library fr.ixsario.lib.project (Swing dialogs): written from its callers.
package fr.ixsario.lib.project.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import fr.ixsario.lib.project.ICancelable;

/**
 * A dialog that shows the progress of a work: a main message, a main progress bar with its
 * message, a second progress bar (for the steps of each main step, shown while its maximum is
 * positive), an overall message, and a cancel button while a {@link ICancelable} is set.
 */
public class ProgressDialog extends JDialog {

    private static final long serialVersionUID = -6203431815932416727L;

    private static final int BAR_WIDTH = 320;

    private final JPanel mainPanel;
    private final JLabel mainMessageLabel;
    private final JProgressBar progressBar;
    private final JLabel progressMessageLabel;
    private final JProgressBar secondProgressBar;
    private final JLabel overallMessageLabel;
    private final JButton cancelButton;
    private ICancelable cancelable;
    private boolean closeOnMaxProgress;

    public ProgressDialog() {
        super();
        setModalityType(ModalityType.MODELESS);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        mainMessageLabel = new JLabel(" ");
        progressBar = new JProgressBar(0, 0);
        progressBar.setStringPainted(true);
        progressMessageLabel = new JLabel(" ");
        secondProgressBar = new JProgressBar(0, 0);
        secondProgressBar.setStringPainted(true);
        secondProgressBar.setVisible(false);
        Dimension barSize = new Dimension(BAR_WIDTH, progressBar.getPreferredSize().height);
        progressBar.setPreferredSize(barSize);
        secondProgressBar.setPreferredSize(barSize);
        overallMessageLabel = new JLabel(" ");
        overallMessageLabel.setVisible(false);
        cancelButton = new JButton("Cancel");
        cancelButton.setVisible(false);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ICancelable toCancel = cancelable;
                if (toCancel != null) {
                    toCancel.setCanceled(true);
                    cancelButton.setEnabled(false);
                }
            }
        });
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets = new Insets(2, 0, 2, 0);
        mainPanel.add(mainMessageLabel, constraints);
        mainPanel.add(progressBar, constraints);
        mainPanel.add(progressMessageLabel, constraints);
        mainPanel.add(secondProgressBar, constraints);
        mainPanel.add(overallMessageLabel, constraints);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setOpaque(false);
        buttonPanel.add(cancelButton);
        mainPanel.add(buttonPanel, constraints);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        pack();
    }

    /**
     * @param message The message shown above the progress bars
     */
    public void setMainMessage(String message) {
        mainMessageLabel.setText(nonEmpty(message));
        pack();
    }

    /**
     * @param message A message shown under the progress bars (hidden when <code>null</code>)
     */
    public void setOverallProgressMessage(String message) {
        overallMessageLabel.setText(nonEmpty(message));
        overallMessageLabel.setVisible(message != null);
        pack();
    }

    private static String nonEmpty(String text) {
        return (text == null) || text.isEmpty() ? " " : text;
    }

    public void setMainPanelBackground(Color background) {
        mainPanel.setBackground(background);
    }

    public void setMainPanelBorder(Border border) {
        mainPanel.setBorder(border);
    }

    /**
     * @param indeterminate Whether the main bar only shows that something is running
     */
    public void setProgressIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setStringPainted(!indeterminate);
    }

    public boolean isProgressIndeterminate() {
        return progressBar.isIndeterminate();
    }

    public int getMaxProgress() {
        return progressBar.getMaximum();
    }

    /**
     * @param max The value of the main progress at the end
     */
    public void setMaxProgress(int max) {
        progressBar.setMaximum(Math.max(0, max));
        checkEnd();
    }

    /**
     * @param max The value of the main progress at the end
     * @param maxSecond The value of the second progress at the end (0 or less hides the second bar)
     */
    public void setMaxProgress(int max, int maxSecond) {
        setMaxProgress(max);
        setMaxProgressSecond(maxSecond);
    }

    public int getMaxProgressSecond() {
        return secondProgressBar.getMaximum();
    }

    public void setMaxProgressSecond(int maxSecond) {
        secondProgressBar.setMaximum(Math.max(0, maxSecond));
        boolean visible = maxSecond > 0;
        if (secondProgressBar.isVisible() != visible) {
            secondProgressBar.setVisible(visible);
            pack();
        }
    }

    public int getProgress() {
        return progressBar.getValue();
    }

    /**
     * @param progress The main progress, between 0 and the maximum
     */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
        checkEnd();
    }

    /**
     * @param progress The main progress
     * @param message The message shown under the main bar
     */
    public void setProgress(int progress, String message) {
        progressMessageLabel.setText(nonEmpty(message));
        setProgress(progress);
    }

    public int getProgressSecond() {
        return secondProgressBar.getValue();
    }

    public void setProgressSecond(int progress) {
        secondProgressBar.setValue(progress);
    }

    /**
     * @param closeOnMaxProgress Whether the dialog hides itself once the main progress reaches its
     *            positive maximum
     */
    public void setCloseOnMaxProgress(boolean closeOnMaxProgress) {
        this.closeOnMaxProgress = closeOnMaxProgress;
        checkEnd();
    }

    public boolean isCloseOnMaxProgress() {
        return closeOnMaxProgress;
    }

    private void checkEnd() {
        if (closeOnMaxProgress && (progressBar.getMaximum() > 0)
                && (progressBar.getValue() >= progressBar.getMaximum()) && isVisible()) {
            setVisible(false);
        }
    }

    public ICancelable getCancelable() {
        return cancelable;
    }

    /**
     * @param cancelable What the cancel button cancels (<code>null</code> hides the button)
     */
    public void setCancelable(ICancelable cancelable) {
        this.cancelable = cancelable;
        cancelButton.setVisible(cancelable != null);
        cancelButton.setEnabled(true);
        pack();
    }

    /**
     * @param text The text of the cancel button
     */
    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

}
