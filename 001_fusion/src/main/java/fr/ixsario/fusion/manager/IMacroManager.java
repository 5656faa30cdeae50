/*
 * Interface for a macro manager that is also a text target, a file target and cancelable. It
 * defines constants for macro text: comment and parameter markers, the closing parenthesis,
 * statement separators and the "make" and "run(" tokens. It also has two static helpers that list
 * the .txt files in a directory, one giving names and one giving File objects. Implementations get
 * their acquisition data manager, threading and plugin list manager through setters. They either
 * run the configured macro or file, or run macro code or files given directly with options.
 */
package fr.ixsario.fusion.manager;

import fr.ixsario.comete.swing.image.IImageJPluginListManager;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileSystemView;

public interface IMacroManager extends ITextTarget, IFileTarget, ICancelable {

    public static final String MACRO_COMMENT = "#";
    public static final String MACRO_PARAMETER_SEPARATOR = "#####";
    public static final String TXT_EXTENSION = ".txt";

    public static final char MACRO_CLOSER = ')';
    public static final char MACRO_SEPARATOR = ';';
    public static final char MACRO_SEPARATOR_2 = '\r';
    public static final char MACRO_SEPARATOR_3 = '\n';
    /**
     * Groups ';', carriage return and line feed, so any of the three can end a macro statement.
     */
    public static final char[] MACRO_SEPARATORS = { MACRO_SEPARATOR, MACRO_SEPARATOR_2, MACRO_SEPARATOR_3 };

    public static final String MAKE = "make";
    public static final String RUN = "run(";

    public static final String CONTEXT_PATH_IDENTIFIER = "ctxPath";

    /**
     * Returns bare file names, not paths. The .txt test ignores case, so "Scan.TXT" is kept and
     * "scan.ijm" is not. A path that is missing or is not a directory gives an empty array, never
     * null; a null dir makes the File constructor throw NullPointerException.
     */
    public static String[] getMacroFileNames(String dir) {
	String[] macroFiles = null;
	File macroDirectory = new File(dir);
	if ((macroDirectory != null) && macroDirectory.isDirectory()) {
	    macroFiles = macroDirectory.list();
	}
	Collection<String> fileNameList = new ArrayList<String>();
	if (macroFiles != null) {
	    for (String file : macroFiles) {
		// The name is joined to dir with File.separator so FileUtils.isDirectory can check the
		// full path and leave out entries it reports as directories.
		if ((file.toLowerCase().endsWith(IMacroManager.TXT_EXTENSION))
			&& (!FileUtils.isDirectory(dir + File.separator + file))) {
		    fileNameList.add(file);
		}
	    }
	}
	macroFiles = fileNameList.toArray(new String[fileNameList.size()]);
	fileNameList.clear();
	return macroFiles;
    }

    /**
     * Same filter as getMacroFileNames, but it returns File objects. FileSystemView.getFiles is
     * called with file hiding turned off, so hidden .txt files are listed too. A missing directory
     * again gives an empty array.
     */
    public static File[] getMacroFiles(String dir) {
	FileSystemView fileSystemView = FileSystemView.getFileSystemView();
	File directory = new File(dir);
	File[] files = null;
	if ((directory != null) && directory.isDirectory()) {
	    files = fileSystemView.getFiles(directory, false);
	}
	Collection<File> fileList = new ArrayList<File>();
	if (files != null) {
	    for (File file : files) {
		if (file.getName().toLowerCase().endsWith(IMacroManager.TXT_EXTENSION) && (!file.isDirectory())) {
		    fileList.add(file);
		}
	    }
	}
	files = fileList.toArray(new File[fileList.size()]);
	fileList.clear();
	return files;
    }

    public void setAcquisitionDataManager(UserEditableAcquisitionDataManager acquisitionDataManager);

    public void setMultiThread(boolean multiThread);

    public boolean isContextModificationInMacrosEnabled();

    public void setContextModificationInMacrosEnabled(boolean contextModificationInMacrosEnabled);

    public IImageJPluginListManager getPluginListManager();

    public void setPluginListManager(IImageJPluginListManager pluginListManager);

    public void setMacroFile(String macroFile);

    public void setMacro(String macro);

    public boolean isUseMacroFile();

    public void setUseMacroFile(boolean useMacroFile);

    public void executeMacro(boolean traceLog);

    public int countOperationIndexIncrements();

    /**
     * Saves a macro into a file
     * 
     * @param dirPath Path to the folder of the macro
     * @param macroFileName Name of the macro
     * @return <code>true</code> if saving was ok.
     */
    public boolean saveMacro(String dirPath, String macroFileName);

    /**
     * Executes a macro from its file.
     * 
     * @param macroFile The macro file
     * @param options The macro parameters
     * @return Result
     */
    public String runMacroFile(String macroFile, String options);

    /**
     * Executes a macro specified directly from its code
     * 
     * @param macro The macro code
     * @param options The macro parameters
     * @return Result
     */
    public String runMacro(String macro, String options);

}
