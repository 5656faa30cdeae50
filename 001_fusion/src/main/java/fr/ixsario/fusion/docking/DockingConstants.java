package fr.ixsario.fusion.docking;

import java.io.File;

/**
 * The identifiers end with '=' because they are used as key prefixes in configuration lines.
 */
public interface DockingConstants {

    /** 
     * The principal identifier used in the configuration to define the main path
     */
    public static final String DOCKING_PATH_IDENTIFIER = "DockingPath=";
    /** 
     * The principal identifier to locate the perspective files directory
     */
    public static final String PERSPECTIVE_DIRECTORY_IDENTIFIER = "PerspectiveDirectory=";
    /** 
     * The principal identifier to locate the default perspective file
     */
    public static final String DEFAULT_PERSPECTIVE_FILE_IDENTIFIER = "DefaultPerspectiveFile=";
    /** 
     * The principal identifier used in the configuration to define perspectives that
     * should not be used in the perspectives list
     */
    public static final String FORBIDDEN_DOCKING_VIEWS_PATH_IDENTIFIER = "ForbiddenViews=";

    /**
     * Evaluated once when the class initializes, e.g. the user home followed by the separator and
     * "Fusion".
     */
    public static final String DEFAULT_DOCKING_DIRECTORY = System.getProperty("user.home")
            + File.separator + "Fusion";

    public static final String FILE_VIEW_ID = "fileView";
    public static final String ACQUISITION_VIEW_ID = "acquisition";
    public static final String ENERGY_SCAN_VIEW_ID = "energyScan";
    public static final String POSITION_VIEW_ID = "positionView";
    public static final String MOTOR_VIEW_ID = "motors";
    public static final String LOG_VIEW_ID = "logView";
}
