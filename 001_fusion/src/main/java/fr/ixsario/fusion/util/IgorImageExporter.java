/*
 * Writes the matrix shown in an image viewer to an .itx text file and reads such a file back into
 * a viewer. Export writes a header with dimensions and name, then the matrix between BEGIN and
 * END, then one line of axis scale commands. Subclasses can then append more text through
 * writeTail. Import skips to BEGIN, loads the matrix, and parses the following scale line to
 * restore axis titles and position convertors. Both directions act only on ImageViewer instances
 * and log failures under applicationId instead of throwing.
 */
package fr.ixsario.fusion.util;

import fr.ixsario.comete.definition.util.ArrayPositionConvertor;
import fr.ixsario.comete.definition.util.FileArrayUtils;
import fr.ixsario.comete.definition.util.FileHelper;
import fr.ixsario.comete.definition.util.IImageExporter;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.definition.widget.IImageViewer;
import fr.ixsario.comete.definition.widget.util.CometeImage;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.util.ImageIconCometeImage;
import fr.ixsario.data.container.matrix.FlatMatrix;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingConstants;

/**
 * A {@link IImageExporter} that succeeds to exports and imports images as IGOR text images
 */
public class IgorImageExporter implements IImageExporter {

    /**
     * Both icons pair the same format icon with a load or save decoration; the static block below
     * moves each decoration to the bottom-right corner.
     */
    protected static final ImageIconCometeImage IMPORT_IMAGE = new ImageIconCometeImage(
            GUIUtilities.DEFAULT_UTILITIES.getDecorableIcon("Fusion.File.IGOR",
                    "Fusion.File.Decoration.Load"));
    protected static final ImageIconCometeImage EXPORT_IMAGE = new ImageIconCometeImage(
            GUIUtilities.DEFAULT_UTILITIES.getDecorableIcon("Fusion.File.IGOR",
                    "Fusion.File.Decoration.Save"));
    protected static final String FILE_START = "IGOR";
    /**
     * exportImage follows this prefix with dimY then dimX, so rows come first, then the wave name
     * after a tab.
     */
    protected static final String DIMENSIONS_START = "WAVES/D/N=(";
    protected static final String MATRIX_START = "BEGIN";
    protected static final String MATRIX_END = "END";
    protected static final String X_SCALE_START = "X SetScale/P x ";
    protected static final String Y_SCALE_START = "SetScale/P y ";
    /**
     * Written as a third command on the scale line, after both axis commands, with zero values and
     * an empty unit.
     */
    protected static final String UNUSED_SCALE = "SetScale d 0,0,\"\", ";
    /**
     * Tab used between matrix values and between the dimension header and the name; import splits
     * on the same character.
     */
    protected static final String VALUE_SEPARATOR = "\t";

    static {
        // The casts require getDecorableIcon to have returned DecorableIcon instances; otherwise
        // class initialization fails with a ClassCastException.
        DecorableIcon importIcon = ((DecorableIcon) IMPORT_IMAGE.getIcon());
        importIcon.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        importIcon.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        DecorableIcon exportIcon = ((DecorableIcon) EXPORT_IMAGE.getIcon());
        exportIcon.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        exportIcon.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
    }

    /**
     * Logger name used for every error this class logs.
     */
    protected final String applicationId;

    /**
     * Constructor
     * 
     * @param applicationId The ID associated to current application
     */
    public IgorImageExporter(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String getFileExtension() {
        return "itx";
    }

    @Override
    public String getFileDescription() {
        return "IGOR Image text Files";
    }

    @Override
    public String getFormatName() {
        return "IGOR text format";
    }

    @Override
    public CometeImage getExportIcon() {
        return EXPORT_IMAGE;
    }

    @Override
    public CometeImage getImportIcon() {
        return IMPORT_IMAGE;
    }

    @Override
    public void exportImage(IImageViewer imageViewer, File outputFile) {
        // Any other viewer type, a null file or a directory is ignored silently, with nothing
        // written.
        if (imageViewer instanceof ImageViewer && outputFile != null && !outputFile.isDirectory()) {
            String path = outputFile.getAbsolutePath();
            String experimentName = outputFile.getName();
            // The wave name is the file name without its last extension: a.b.itx gives a.b, and
            // .itx gives an empty name.
            if (experimentName.indexOf('.') > -1) {
                experimentName = experimentName.substring(0, experimentName.lastIndexOf('.'));
            }
            ImageViewer viewer = (ImageViewer) imageViewer;
            OutputStreamWriter fileWriter = null;
            try {
                fileWriter = new OutputStreamWriter(new FileOutputStream(
                        outputFile), "UTF-8");
                Object value = viewer.getValue();
                int dimY = viewer.getDimY();
                int dimX = viewer.getDimX();
                double xMin = viewer.getXAxis().getAttributes().getMinimum();
                double xMax = viewer.getXAxis().getAttributes().getMaximum();
                // Each step is derived by recoverStep from the axis bounds and the matching
                // dimension, and is written so that import can rebuild the axis positions.
                double xStep = NumberArrayUtils.recoverStep(xMin, xMax, dimX);
                String xName = viewer.getXAxis().getAttributes().getTitle();
                if (xName == null) {
                    xName = "";
                }
                double yMin = viewer.getYAxis().getAttributes().getMinimum();
                double yMax = viewer.getYAxis().getAttributes().getMaximum();
                double yStep = NumberArrayUtils.recoverStep(yMin, yMax, dimY);
                String yName = viewer.getYAxis().getAttributes().getTitle();
                if (yName == null) {
                    yName = "";
                }
                // File layout: the IGOR line, the dimensions and name line, BEGIN, the matrix
                // rows, END, then the scale line.
                fileWriter.write(FILE_START);
                fileWriter.write(System.getProperty("line.separator"));
                fileWriter.write(DIMENSIONS_START);
                fileWriter.write(Integer.toString(dimY));
                fileWriter.write(",");
                fileWriter.write(Integer.toString(dimX));
                fileWriter.write(")");
                fileWriter.write(VALUE_SEPARATOR);
                fileWriter.write(experimentName);
                fileWriter.write(System.getProperty("line.separator"));
                fileWriter.write(MATRIX_START);
                fileWriter.flush();
                fileWriter.write(System.getProperty("line.separator"));
                // Passes the viewer's flat value, its column count and the tab separator to the
                // library writer on this same stream; importImage relies on this block being
                // closed by an END line.
                FileArrayUtils.saveFlatMatrixToFile(fileWriter, path, value, dimX, VALUE_SEPARATOR,
                        false, true);
                fileWriter.write(MATRIX_END);
                fileWriter.write(System.getProperty("line.separator"));
                // Example with xMin 0, xStep 0.5, title E and name scan: X SetScale/P x
                // 0.0,0.5,"E", scan; then the y command in the same shape, then the unused scale.
                fileWriter.write(X_SCALE_START);
                fileWriter.write(Double.toString(xMin));
                fileWriter.write(",");
                fileWriter.write(Double.toString(xStep));
                fileWriter.write(",\"");
                fileWriter.write(xName);
                fileWriter.write("\", ");
                fileWriter.write(experimentName);
                fileWriter.write("; ");
                fileWriter.write(Y_SCALE_START);
                fileWriter.write(Double.toString(yMin));
                fileWriter.write(",");
                fileWriter.write(Double.toString(yStep));
                fileWriter.write(",\"");
                fileWriter.write(yName);
                fileWriter.write("\", ");
                fileWriter.write(experimentName);
                fileWriter.write("; ");
                fileWriter.write(UNUSED_SCALE);
                fileWriter.write(experimentName);
                fileWriter.write(System.getProperty("line.separator"));
                fileWriter.flush();
                // The hook runs before the writer is closed, so subclass output lands in the same
                // file after the scale line.
                writeTail(fileWriter, experimentName);
                fileWriter.close();
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE,
                        "Failed to write IGOR text file: " + path, e);
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        Logger.getLogger(applicationId).log(Level.SEVERE,
                                "Failed to close IGOR text file: " + path, e);
                    }
                }
            }
        }
    }

    /**
     * Continues writing the file, after image matrix writing
     * 
     * @param fileWriter
     * @param experimentName
     * @throws Exception
     * @see #exportImage(IImageViewer, File)
     */
    protected void writeTail(OutputStreamWriter fileWriter, String experimentName)
            throws Exception {
        // nothing to do
    }

    @Override
    public void importImage(IImageViewer imageViewer, File inputFile) {
        // Unlike export, import also requires the file to exist.
        if (imageViewer instanceof ImageViewer && inputFile != null && inputFile.exists()
                && !inputFile.isDirectory()) {
            String path = inputFile.getAbsolutePath();
            ImageViewer viewer = (ImageViewer) imageViewer;
            // When this helper returns null, nothing further happens and the viewer is left
            // unchanged.
            FileReader fileReader = FileHelper.newFileReader(path,
                    Logger.getLogger(applicationId));
            if (fileReader != null) {
                BufferedReader reader = new BufferedReader(fileReader);
                try {
                    String line = reader.readLine();
                    // Skips lines until one equals BEGIN exactly; a line with surrounding spaces
                    // does not match.
                    while (line != null) {
                        if (MATRIX_START.equals(line)) {
                            break;
                        } else {
                            line = reader.readLine();
                        }
                    }
                    // Reads tab-separated double values and passes END as the marker that ends the
                    // block.
                    FlatMatrix<Object> data = FileArrayUtils.loadTypeFlatMatrixFromFile(reader,
                            path, Double.TYPE, VALUE_SEPARATOR, false, MATRIX_END);
                    if (data != null) {
                        // The line right after the matrix is expected to be the single scale line
                        // that carries both axes.
                        line = reader.readLine();
                        int dimX = data.getColumns();
                        int dimY = 0;
                        if (data.getValue() != null) {
                            // Rows are recovered from the flat length: 12 values in 4 columns give
                            // dimY 3; a null value leaves dimY at 0.
                            dimY = Array.getLength(data.getValue()) / data.getColumns();
                        }
                        Object[] xInfo = getConvertorAndName(line, X_SCALE_START, dimX);
                        Object[] yInfo = getConvertorAndName(line, Y_SCALE_START, dimY);
                        // The matrix is set before the axes, so titles and convertors apply to the
                        // loaded data. A convertor is null for an identity or unparsable scale,
                        // and a title may be null.
                        viewer.setLoadedMatrix(data);
                        viewer.getXAxis().getAttributes().setTitle((String) xInfo[1]);
                        viewer.setXAxisConvertor((IValueConvertor) xInfo[0]);
                        viewer.getYAxis().getAttributes().setTitle((String) yInfo[1]);
                        viewer.setYAxisConvertor((IValueConvertor) yInfo[0]);
                    }
                } catch (Exception e) {
                    // A failure after setLoadedMatrix leaves the viewer partly updated.
                    Logger.getLogger(applicationId).log(Level.SEVERE,
                            "Failed to read IGOR text file: " + path, e);
                } finally {
                    try {
                        // Closing the underlying reader releases the file even though the buffered
                        // wrapper is not closed itself.
                        fileReader.close();
                    } catch (IOException e) {
                        Logger.getLogger(applicationId).log(Level.SEVERE,
                                "Failed to close IGOR text file: " + path, e);
                    }
                }
            }
        }
    }

    /**
     * Returns the {@link IValueConvertor} for given IGOR Pro main axis description line
     * 
     * @param line The axis description line
     * @param scaleStart The axis description line beginning
     * @param dimsize The potential dimension specified by <code>scaleStart</code> axis
     * @return An {@link Object} array. First value is this axis {@link IValueConvertor} or
     *         <code>null</code>. Second value is the axis title or <code>null</code>.
     */
    protected Object[] getConvertorAndName(String line, String scaleStart, int dimsize) {
        Object[] result = new Object[2];
        if (line != null) {
            // Searches anywhere in the line, so the x and y commands are both found on the same
            // scale line.
            int index = line.indexOf(scaleStart);
            if (index > -1) {
                String tmp = line.substring(index).substring(scaleStart.length());
                // Example: the text after SetScale/P y splits into 1.0, 0.5, "Energy", followed by
                // the remaining fields of the line; only the first three are used.
                String[] scaleValues = tmp.split(",");
                if (scaleValues.length > 2) {
                    try {
                        double min = Double.parseDouble(scaleValues[0]);
                        double step = Double.parseDouble(scaleValues[1]);
                        // Drops the first and last characters, the quotes, so "Energy" becomes
                        // Energy and "" becomes an empty title.
                        result[1] = scaleValues[2].substring(1, scaleValues[2].length() - 1);
                        // a convertor is only needed when the scale is not the identity one
                        if (min != 0 || step != 1) {
                            ArrayPositionConvertor positionConvertor = new ArrayPositionConvertor();
                            // The positions come from buildArray, given the parsed min, the step
                            // and the axis dimension.
                            positionConvertor.setNumberArray(NumberArrayUtils.buildArray(min, step,
                                    dimsize));
                            result[0] = positionConvertor;
                        }
                    } catch (Exception e) {
                        // wrong format, no information
                    }
                }
            }
        }
        // Both entries stay null when the marker is missing, fewer than three fields follow it, or
        // parsing fails.
        return result;
    }
}
