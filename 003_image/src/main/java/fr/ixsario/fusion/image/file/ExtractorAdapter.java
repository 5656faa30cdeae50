/*
 * Runs an external extractor program that takes a source file and a destination folder, showing a
 * progress dialog and reporting errors. The path-based overload uses the folder holding an
 * existing source file as the destination, and shows popups only when a referent component is
 * given. The File-based overload checks source, destination and extractor; each failed check hides
 * the dialog and goes through warn(). When all checks pass, a SwingWorker runs the extractor in
 * the background, sends its standard and error output to the application logger at INFO and
 * SEVERE, and reports a failure once it ends.
 */
package fr.ixsario.fusion.image.file;

import fr.ixsario.fusion.image.util.LogWriter;
import fr.ixsario.lib.project.file.BatchExecutor;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExtractorAdapter {

    public static void extractFileToDirectory(String extractorPath, String nexusFilePath, MessageManager messageManager,
            ProgressDialog progressDialog, Component referent, String applicationId, boolean progressiveLogging) {
        // A null or blank source path returns without any warning or log.
        if ((nexusFilePath != null) && (!nexusFilePath.trim().isEmpty())) {
            File nexusFile = new File(nexusFilePath);
            // For a missing file, destination stays null, so the second overload reports the
            // in/out-null message rather than the missing-source one.
            File destination = ((nexusFile == null) || (!nexusFile.exists())) ? null : nexusFile.getParentFile();
            // A null or blank extractor path also returns silently here, whereas a direct call to
            // the second overload with a null extractor warns.
            if ((extractorPath != null) && (!extractorPath.trim().isEmpty())) {
                extractFileToDirectory(extractorPath, nexusFile, destination, messageManager, progressDialog, referent,
                        applicationId, referent != null, progressiveLogging);
            }
        }
    }

    public static void extractFileToDirectory(final String extractorPath, final File nexusFile, final File destination,
            final MessageManager messageManager, final ProgressDialog progressDialog, final Component referent,
            final String applicationId, boolean usePopup, final boolean progressiveLogging) {
        if ((nexusFile == null) || (destination == null)) {
            // Each failure path hides the dialog before warning, so it does not stay on screen
            // behind the error.
            if (progressDialog != null) {
                progressDialog.setVisible(false);
            }
            warn(applicationId, messageManager.getMessage("ImPro.Error"),
                    messageManager.getMessage("ImPro.File.Extractor.InOut.Null"), referent, usePopup);
        }
        else {
            if (!nexusFile.exists()) {
                if (progressDialog != null) {
                    progressDialog.setVisible(false);
                }
                warn(applicationId, messageManager.getMessage("ImPro.Error"),
                        messageManager.getMessage("ImPro.File.Extractor.Source.Error"), referent,
                        usePopup);
            }
            else {
                if (!destination.exists()) {
                    // A missing destination is created, then the extraction runs into it
                    destination.mkdirs();
                }
                else if (!destination.isDirectory()) {
                    // An existing path that is not a folder aborts here; the return skips the
                    // extractor checks below.
                    if (progressDialog != null) {
                        progressDialog.setVisible(false);
                    }
                    warn(applicationId, messageManager.getMessage("ImPro.Error"),
                            messageManager.getMessage("ImPro.File.Extractor.Destination.Error"), referent,
                            usePopup);
                    return;
                }
                boolean ko = false;
                if (extractorPath == null) {
                    ko = true;
                }
                else {
                    File extractor = new File(extractorPath);
                    // The extractor counts as invalid when its path names nothing or names a
                    // folder.
                    ko = (!extractor.exists()) || (extractor.isDirectory());
                }
                if (ko) {
                    if (progressDialog != null) {
                        progressDialog.setVisible(false);
                    }
                    warn(applicationId, messageManager.getMessage("ImPro.Error"),
                            messageManager.getMessage("ImPro.File.Extractor.Invalid"), referent,
                            usePopup);
                }
                else {
                    final String waitingText = messageManager
                            .getMessage("ImPro.File.Extractor.Extracting");
                    Logger.getLogger(applicationId).log(Level.INFO, waitingText);
                    if (progressDialog != null) {
                        progressDialog.setMainMessage(waitingText);
                        progressDialog.setTitle(waitingText);
                        // The bar is set indeterminate with its value reset to 0 and empty text,
                        // then sized and placed relative to referent before being shown.
                        progressDialog.setProgressIndeterminate(true);
                        progressDialog.setProgress(0, "");
                        progressDialog.setSize(600, 80);
                        progressDialog.setLocationRelativeTo(referent);
                        progressDialog.setVisible(true);
                        progressDialog.toFront();
                    }
                    // The extractor runs off the event dispatch thread. done() runs back on it and
                    // hides the dialog whether execution returned or threw, and warns of a throw.
                    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            // The extractor gets two arguments in this order: the absolute source
                            // path, then the absolute destination path.
                            BatchExecutor executor = new BatchExecutor(extractorPath,
                                    Arrays.asList(nexusFile.getAbsolutePath(), destination.getAbsolutePath()));
                            // Each stream gets its own LogWriter, with a prefix message from the
                            // bundle and the progressiveLogging flag passed through.
                            executor.setStandardOutputWriter(
                                    new LogWriter(Logger.getLogger(applicationId), Level.INFO, messageManager
                                            .getMessage("ImPro.File.Extractor.Output.Info"),
                                            progressiveLogging));
                            executor.setErrorOutputWriter(new LogWriter(Logger.getLogger(applicationId),
                                    Level.SEVERE,
                                    messageManager.getMessage("ImPro.File.Extractor.Error.Info"),
                                    progressiveLogging));
                            // Any exception thrown here is held by the worker and rethrown by
                            // get() in done().
                            executor.execute();
                            return null;
                        }

                        @Override
                        protected void done() {
                            if (progressDialog != null) {
                                progressDialog.setVisible(false);
                            }
                            // get() wraps a background failure in ExecutionException;
                            // String.valueOf turns a null message into the text "null" rather than
                            // throwing.
                            try {
                                get();
                            } catch (InterruptedException | ExecutionException e) {
                                warn(applicationId, messageManager.getMessage("ImPro.Error"),
                                        String.valueOf(e.getMessage()), referent, usePopup);
                            }
                        }
                    };
                    // execute() returns at once, so this method ends before extraction does, and
                    // callers learn of a failure only through warn().
                    worker.execute();
                }
            }
        }
    }

    protected static void warn(String applicationId, String title, String errorMessage, Component referent,
            boolean usePopup) {
        // showMessageDialog is modal, so the calling thread waits until the user closes it;
        // logging follows in either case.
        if (usePopup) {
            JOptionPane.showMessageDialog(referent, errorMessage, title, JOptionPane.ERROR_MESSAGE);
        }
        Logger.getLogger(applicationId).log(Level.SEVERE, errorMessage);
    }

}
