/*
 * Copies a rectangular region drawn on a source image viewer into the cells of a rows-by-columns
 * mosaic shown in a separate dialog, one cell per extraction. The inner ROI generator follows
 * mouse, key and delete events on the region and calls updateRoiFields, which records the region's
 * bounds in lastX/lastY/lastWidth/lastHeight, fills the four number fields and can rebuild a blank
 * NaN mosaic through resetData. Extraction runs buildData to read the region's pixels as a flat
 * double array, then transmitData to write them into the cell at juxtapositionPosition and move to
 * the next cell. The spinners, the reset button and every region change restart filling at the
 * first cell. initImageDialog places imageViewer in the dialog, so getImageViewer must have
 * created that viewer before getImageDialog is first called.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.events.RoiEvent;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.comete.swing.image.util.ij.roi.DataRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.plugin.image.ImageJuxtaposition;
import fr.ixsario.fusion.image.view.panel.RoiDescriptionPanel;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.image.view.viewer.UnModifiableImageViewer;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.Icons;

import ij.gui.Roi;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

/**
 * Acts as the processor, the position target, and the listener for its own spinners, text fields
 * and buttons; the nested JuxtapositionRoiGenerator is the drawing tool it registers regions
 * through.
 */
public class ImageJuxtapositionProcessor extends AbstractImageRoiProcessor<ImageJuxtapositionProcessor.JuxtapositionRoiGenerator> implements IImageViewerProcessor,
        IPositionTarget, ChangeListener, ActionListener {

    /**
     * Gap in pixels left between neighbouring cells of the mosaic; for example, 2 columns of
     * 10-pixel-wide regions give a mosaic 2*10 + 1*5 = 25 pixels wide.
     */
    protected static final int GRID_SIZE = 5;

    public final static String COMMAND_NAME = "ImageJuxtaposition";
    protected final static String ROI_NAME = "Juxtaposition";

    // Constants used to initialize our ROI generator
    protected final static Stroke STROKE = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f,
            1f, 3f }, 0f);
    /**
     * Cyan with alpha 190 of 255, so the drawn region outline is partly transparent over the
     * image.
     */
    protected final static Color ROI_COLOR = new Color(Color.CYAN.getRed(), Color.CYAN.getGreen(), Color.CYAN.getBlue(), 190);
    protected final static Cursor CURSOR = Icons.generateCursorFromIcon(ImageJuxtaposition.ICON, COMMAND_NAME);

    /**
     * Returned as is by getPropertiesToCheck.
     */
    protected final static String[] PROPERTIES_TO_CHECK = {"X0", "Z0"};

    // Default values of spinners
    protected final static int DEFAULT_ROW_LIMIT = 1;
    /**
     * With these defaults the mosaic starts as 1 row by 2 columns; generateSpinner raises any
     * value below 1 to 1.
     */
    protected final static int DEFAULT_COLUMN_LIMIT = 2;

    protected final Map<String, Integer> indexByNameMap;
    /**
     * Only stored by setPositions and returned by getPositions.
     */
    protected int[] positions;

    // Dialog and its components
    protected JDialog imageDialog;
    protected JPanel mainPanel;
    protected JPanel topPanel;
    protected UnModifiableImageViewer imageViewer;

    protected JTextField rowLimitField;
    protected JLabel rowLimitLabel;

    protected JLabel layoutLabel;
    protected JLabel nbOfRowsLabel;
    protected final JSpinner nbOfRowsField;
    protected JLabel nbOfColumnsLabel;
    protected final JSpinner nbOfColumnsField;

    protected JLabel currentRoiLabel;
    protected StateFocusNumberTextField roiXField;
    protected JLabel roiXLabel;
    protected StateFocusNumberTextField roiYField;
    protected JLabel roiYLabel;

    protected JLabel roiWidthLabel;
    protected StateFocusNumberTextField roiWidthField;
    protected JLabel roiHeightLabel;
    protected StateFocusNumberTextField roiHeightField;

    protected JButton extractionButton;
    protected JButton resetButton;

    // Various locations and dimensions used
    protected volatile int lastX = 0;
    protected volatile int lastY = 0;
    /**
     * A width or height of -1 marks "no region": resetData then builds an empty 0x0 mosaic, and
     * createNewRoi returns null for it.
     */
    protected volatile int lastWidth = -1;
    protected volatile int lastHeight = -1;
    /**
     * Mosaic size as [rows, columns], copied from the two spinners by updateRoiFields's companion
     * updateRowAndColumnCount.
     */
    protected final int[] juxtapositionDimension;
    /**
     * Next cell to fill as [row, column]; transmitData writes only while both indices are below
     * the matching entries of juxtapositionDimension.
     */
    protected final int[] juxtapositionPosition;

    /**
     * The spinners are created here because their fields are final, and generateSpinner already
     * registers this instance as their change listener during construction.
     */
    public ImageJuxtapositionProcessor() {
        super();
        indexByNameMap = new HashMap<String, Integer>();
        nbOfRowsField = generateSpinner(DEFAULT_ROW_LIMIT);
        nbOfColumnsField = generateSpinner(DEFAULT_COLUMN_LIMIT);
        juxtapositionPosition = new int[2];
        juxtapositionDimension = new int[2];
    }

    @Override
    public ImageViewer getImageViewer() {
        // Built lazily and reused; it always fits its maximum size and, when a source viewer
        // exists, takes that viewer's application id.
        if (imageViewer == null) {
            imageViewer = new UnModifiableImageViewer(messageManager);
            imageViewer.setAlwaysFitMaxSize(true);
            ImageViewer imageContext = getGraphicalImageContext();
            if (imageContext != null) {
                imageViewer.setApplicationId(imageContext.getApplicationId());
            }
        }
        return imageViewer;
    }

    @Override
    protected JuxtapositionRoiGenerator generateRoiGenerator() {
        return new JuxtapositionRoiGenerator();
    }

    /**
     * Labels the ROI generator with the localized title each time a message manager is installed.
     */
    @Override
    public void setMessageManager(MessageManager messageManager) {
        super.setMessageManager(messageManager);
        roiGenerator.setText(messageManager.getMessage("ImPro.Image.Juxtaposition.Title"));
    }

    /**
     * Values below 1 are clamped, and the model's minimum of 1 with no maximum keeps every later
     * value at least 1, so a row or column count of 0 never reaches resetData.
     */
    protected JSpinner generateSpinner(int value) {
        if (value < 1) {
            value = 1;
        }
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(value), Integer.valueOf(1), null, Integer.valueOf(1)));
        JComponent comp = spinner.getEditor();
        // The editor's first component is the formatted text field of the spinner's default number
        // editor; commitsOnValidEdit makes each valid keystroke commit, so stateChanged fires
        // while typing instead of on Enter or focus loss.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);
        spinner.addChangeListener(this);
        return spinner;
    }

    /**
     * Enter in any of these fields fires actionPerformed, which rebuilds the region from all four
     * fields; only X and Y accept negative values.
     */
    protected StateFocusNumberTextField generateTextField(boolean allowNegativeValues) {
        StateFocusNumberTextField textField = new StateFocusNumberTextField(false, false, allowNegativeValues, messageManager);
        textField.setColumns(30);
        textField.addActionListener(this);
        return textField;
    }

    /**
     * Asynchronously builds data to transmit (to avoid blocking Event Dispatch Thread)
     * 
     * @param source The source of data
     */
    protected final void asynchronBuildData(final ImageViewer source) {
        // buildData runs off the Event Dispatch Thread and done() runs back on it, so transmitData
        // touches the mosaic viewer only from the EDT; an interrupted or failed computation is
        // logged and nothing is written.
        SwingWorker<double[], Void> worker = new SwingWorker<double[], Void>() {
            @Override
            protected double[] doInBackground() throws Exception {
                return buildData(source);
            }

            @Override
            protected void done() {
                try {
                    transmitData(get());
                }
                catch (InterruptedException e) {
                    Logger.getLogger(getMaskedImageViewer().getApplicationId()).log(
                            Level.INFO,
                            String.format(messageManager.getMessage("ImPro.Calculation.Interrupted"), getOperationName()));
                }
                catch (ExecutionException e) {
                    e.getCause().printStackTrace();
                    Logger.getLogger(getMaskedImageViewer().getApplicationId()).log(Level.SEVERE,
                            String.format(messageManager.getMessage("ImPro.Calculation.Error"), getOperationName()));
                }
            }
        };
        worker.execute();
    }

    /**
     * The dialog is created on first request and reused afterwards.
     */
    public JDialog getImageDialog() {
        if (imageDialog == null) {
            initImageDialog();
        }
        return imageDialog;
    }

    protected void initImageDialog() {
        // The dialog is owned by the window holding the source viewer, so it follows that window.
        imageDialog = new JDialog((Window) WindowUtils.getWindowForComponent(getGraphicalImageContext()), getDialogTitle());
        mainPanel = new JPanel(new BorderLayout(5, 5));
        initTopPanel();
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(imageViewer, BorderLayout.CENTER);
        // Grid size is read from the spinners before updateRoiFields reads the current region and
        // rebuilds the blank mosaic, because the mosaic's size depends on both.
        updateRowAndColumnCount(false);
        updateRoiFields(true);
        imageDialog.setContentPane(mainPanel);
        imageDialog.pack();
        // A packed dialog shorter than 500 pixels is stretched to 500 so the mosaic viewer keeps
        // usable space.
        if (imageDialog.getHeight() < 500) {
            imageDialog.setSize(imageDialog.getWidth(), 500);
        }
        imageDialog.setLocationRelativeTo(getGraphicalImageContext());
    }

    /**
     * Builds a 4-column grid: region title on row 0, X and Y on row 1, width and height on row 2,
     * layout title on row 3, rows and columns spinners on row 4, and the two buttons on row 5; x
     * and y count columns and rows as each component is added.
     */
    protected void initTopPanel() {
        topPanel = new JPanel(new GridBagLayout());
        extractionButton = new JButton(messageManager.getMessage("ImPro.Image.Juxtaposition.Extract"));
        extractionButton.addActionListener(this);
        resetButton = new JButton(messageManager.getMessage("ImPro.Image.Juxtaposition.Reset"));
        resetButton.addActionListener(this);

        // X and Y may be negative, so a region may start outside the image; width and height may
        // not.
        roiXField = generateTextField(true);
        roiYField = generateTextField(true);
        roiWidthField = generateTextField(false);
        roiHeightField = generateTextField(false);

        currentRoiLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Roi"));
        currentRoiLabel.setFont(GUIUtilities.TITLE_FONT);
        roiXLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Roi.X"));
        roiXLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        roiXLabel.setFont(GUIUtilities.DEFAULT_FONT);
        roiYLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Roi.Y"));
        roiYLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        roiYLabel.setFont(GUIUtilities.DEFAULT_FONT);
        roiWidthLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Roi.Width"));
        roiWidthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        roiWidthLabel.setFont(GUIUtilities.DEFAULT_FONT);
        roiHeightLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Roi.Height"));
        roiHeightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        roiHeightLabel.setFont(GUIUtilities.DEFAULT_FONT);
        layoutLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Layout"));
        layoutLabel.setFont(GUIUtilities.TITLE_FONT);
        nbOfRowsLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Rows"));
        nbOfRowsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        nbOfRowsLabel.setFont(GUIUtilities.DEFAULT_FONT);
        nbOfColumnsLabel = new JLabel(messageManager.getMessage("ImPro.Image.Juxtaposition.Columns"));
        nbOfColumnsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        nbOfColumnsLabel.setFont(GUIUtilities.DEFAULT_FONT);

        int x = 0, y = 0;
        GridBagConstraints currentRoiLabelConstraints = new GridBagConstraints();
        currentRoiLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        currentRoiLabelConstraints.gridx = x;
        currentRoiLabelConstraints.gridy = y++;
        currentRoiLabelConstraints.weightx = 0;
        currentRoiLabelConstraints.weighty = 0;
        currentRoiLabelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        currentRoiLabelConstraints.insets = new Insets(5, 5, 0, 5);
        topPanel.add(currentRoiLabel, currentRoiLabelConstraints);
        GridBagConstraints roiXLabelConstraints = new GridBagConstraints();
        roiXLabelConstraints.fill = GridBagConstraints.NONE;
        roiXLabelConstraints.gridx = x++;
        roiXLabelConstraints.gridy = y;
        roiXLabelConstraints.weightx = 0;
        roiXLabelConstraints.weighty = 0;
        roiXLabelConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(roiXLabel, roiXLabelConstraints);
        GridBagConstraints roiXFieldConstraints = new GridBagConstraints();
        roiXFieldConstraints.fill = GridBagConstraints.NONE;
        roiXFieldConstraints.gridx = x++;
        roiXFieldConstraints.gridy = y;
        roiXFieldConstraints.weightx = 0;
        roiXFieldConstraints.weighty = 0;
        roiXFieldConstraints.insets = new Insets(0, 0, 0, 0);
        topPanel.add(roiXField, roiXFieldConstraints);
        GridBagConstraints roiYLabelConstraints = new GridBagConstraints();
        roiYLabelConstraints.fill = GridBagConstraints.NONE;
        roiYLabelConstraints.gridx = x++;
        roiYLabelConstraints.gridy = y;
        roiYLabelConstraints.weightx = 0;
        roiYLabelConstraints.weighty = 0;
        roiYLabelConstraints.insets = new Insets(0, 30, 0, 5);
        topPanel.add(roiYLabel, roiYLabelConstraints);
        GridBagConstraints roiYFieldConstraints = new GridBagConstraints();
        roiYFieldConstraints.fill = GridBagConstraints.NONE;
        roiYFieldConstraints.gridx = x++;
        roiYFieldConstraints.gridy = y++;
        roiYFieldConstraints.weightx = 0;
        roiYFieldConstraints.weighty = 0;
        roiYFieldConstraints.insets = new Insets(0, 0, 0, 5);
        topPanel.add(roiYField, roiYFieldConstraints);
        x = 0;
        GridBagConstraints roiWidthLabelConstraints = new GridBagConstraints();
        roiWidthLabelConstraints.fill = GridBagConstraints.NONE;
        roiWidthLabelConstraints.gridx = x++;
        roiWidthLabelConstraints.gridy = y;
        roiWidthLabelConstraints.weightx = 0;
        roiWidthLabelConstraints.weighty = 0;
        roiWidthLabelConstraints.insets = new Insets(0, 5, 5, 5);
        topPanel.add(roiWidthLabel, roiWidthLabelConstraints);
        GridBagConstraints roiWidthFieldConstraints = new GridBagConstraints();
        roiWidthFieldConstraints.fill = GridBagConstraints.NONE;
        roiWidthFieldConstraints.gridx = x++;
        roiWidthFieldConstraints.gridy = y;
        roiWidthFieldConstraints.weightx = 0;
        roiWidthFieldConstraints.weighty = 0;
        roiWidthFieldConstraints.insets = new Insets(0, 0, 5, 0);
        topPanel.add(roiWidthField, roiWidthFieldConstraints);
        GridBagConstraints roiHeightLabelConstraints = new GridBagConstraints();
        roiHeightLabelConstraints.fill = GridBagConstraints.NONE;
        roiHeightLabelConstraints.gridx = x++;
        roiHeightLabelConstraints.gridy = y;
        roiHeightLabelConstraints.weightx = 0;
        roiHeightLabelConstraints.weighty = 0;
        roiHeightLabelConstraints.insets = new Insets(0, 30, 5, 5);
        topPanel.add(roiHeightLabel, roiHeightLabelConstraints);
        GridBagConstraints roiHeightFieldConstraints = new GridBagConstraints();
        roiHeightFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        roiHeightFieldConstraints.gridx = x++;
        roiHeightFieldConstraints.gridy = y++;
        roiHeightFieldConstraints.weightx = 0;
        roiHeightFieldConstraints.weighty = 0;
        roiHeightFieldConstraints.insets = new Insets(0, 0, 5, 5);
        topPanel.add(roiHeightField, roiHeightFieldConstraints);
        x = 0;
        GridBagConstraints layoutLabelConstraints = new GridBagConstraints();
        layoutLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutLabelConstraints.gridx = x;
        layoutLabelConstraints.gridy = y++;
        layoutLabelConstraints.weightx = 0;
        layoutLabelConstraints.weighty = 0;
        layoutLabelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        layoutLabelConstraints.insets = new Insets(5, 5, 0, 5);
        topPanel.add(layoutLabel, layoutLabelConstraints);
        GridBagConstraints nbOfRowsLabelConstraints = new GridBagConstraints();
        nbOfRowsLabelConstraints.fill = GridBagConstraints.NONE;
        nbOfRowsLabelConstraints.gridx = x++;
        nbOfRowsLabelConstraints.gridy = y;
        nbOfRowsLabelConstraints.weightx = 0;
        nbOfRowsLabelConstraints.weighty = 0;
        nbOfRowsLabelConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(nbOfRowsLabel, nbOfRowsLabelConstraints);
        GridBagConstraints nbOfRowsFieldConstraints = new GridBagConstraints();
        nbOfRowsFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        nbOfRowsFieldConstraints.gridx = x++;
        nbOfRowsFieldConstraints.gridy = y;
        nbOfRowsFieldConstraints.weightx = 0;
        nbOfRowsFieldConstraints.weighty = 0;
        nbOfRowsFieldConstraints.insets = new Insets(0, 0, 0, 0);
        topPanel.add(nbOfRowsField, nbOfRowsFieldConstraints);
        GridBagConstraints nbOfColumnsLabelConstraints = new GridBagConstraints();
        nbOfColumnsLabelConstraints.fill = GridBagConstraints.NONE;
        nbOfColumnsLabelConstraints.gridx = x++;
        nbOfColumnsLabelConstraints.gridy = y;
        nbOfColumnsLabelConstraints.weightx = 0;
        nbOfColumnsLabelConstraints.weighty = 0;
        nbOfColumnsLabelConstraints.insets = new Insets(0, 30, 0, 5);
        topPanel.add(nbOfColumnsLabel, nbOfColumnsLabelConstraints);
        GridBagConstraints nbOfColumnsFieldConstraints = new GridBagConstraints();
        nbOfColumnsFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        nbOfColumnsFieldConstraints.gridx = x++;
        nbOfColumnsFieldConstraints.gridy = y++;
        nbOfColumnsFieldConstraints.weightx = 0;
        nbOfColumnsFieldConstraints.weighty = 0;
        nbOfColumnsFieldConstraints.insets = new Insets(0, 0, 0, 5);
        topPanel.add(nbOfColumnsField, nbOfColumnsFieldConstraints);
        // Buttons go in columns 1 and 3, under the field columns, by skipping column 2 with the
        // extra increment.
        x = 1;

        GridBagConstraints extractionButtonConstraints = new GridBagConstraints();
        extractionButtonConstraints.fill = GridBagConstraints.NONE;
        extractionButtonConstraints.gridx = x++;
        extractionButtonConstraints.gridy = y;
        extractionButtonConstraints.weightx = 0;
        extractionButtonConstraints.weighty = 0;
        extractionButtonConstraints.insets = new Insets(15, 0, 5, 5);
        topPanel.add(extractionButton, extractionButtonConstraints);
        x++;
        GridBagConstraints resetButtonConstraints = new GridBagConstraints();
        resetButtonConstraints.fill = GridBagConstraints.NONE;
        resetButtonConstraints.gridx = x++;
        resetButtonConstraints.gridy = y;
        resetButtonConstraints.weightx = 0;
        resetButtonConstraints.weighty = 0;
        resetButtonConstraints.insets = new Insets(15, 0, 5, 5);
        topPanel.add(resetButton, resetButtonConstraints);
    }

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    /**
     * Unlike the extraction button, which uses the asynchronous path, the default action blocks
     * the EDT until the data are copied.
     */
    @Override
    public void doDefaultAction() {
        // On default action, calculation is realized on Event Dispatch Thread
        extractData(false);
    }

    /**
     * Extracts data from ImageViewer and transmits them. Extraction can be synchronous (blocking Event Dispatch Thread) or asynchronous.
     * 
     * @param asynchron Whether data extraction has to be realized synchronously or asynchronously
     */
    protected void extractData(boolean asynchron) {
        // Records the extraction as an ImageJ macro command; a failure here is only logged and
        // extraction goes on.
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString("ImageJuxtaposition", null));
        }
        catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
        }
        if (asynchron) {
            asynchronBuildData(getGraphicalImageContext());
        }
        else {
            transmitData(buildData(getGraphicalImageContext()));
        }
    }

    public int[] getPositions() {
        return positions;
    }

    /**
     * Single positions are ignored; only the whole array from setPositions is kept.
     */
    public void setPositionAt(int shapeIndex, int position) {
        // not managed
    }

    public void setPositions(int... positions) {
        this.positions = positions;
    }

    protected void revalidateDialog() {
        // Posted with invokeLater so callers on any thread can request a refresh; the Swing calls
        // then run on the EDT.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                topPanel.revalidate();
                topPanel.repaint();
                imageViewer.revalidate();
                imageViewer.repaint();
                imageDialog.validate();
                imageDialog.repaint();
            }
        });
    }

    protected Roi getCurrentRoi() {
        return getCurrentRoi(getGraphicalImageContext());
    }

    /**
     * Returns the region this processor registered in the source viewer's ROI manager, or null
     * when there is no source.
     */
    protected Roi getCurrentRoi(ImageViewer source) {
        Roi currentRoi = null;
        if (source != null) {
            currentRoi = source.getRoiManager().getSpecialRoi(this);
        }
        return currentRoi;
    }

    /**
     * Build data
     * 
     * @param source The source of data
     */
    protected double[] buildData(ImageViewer source) {
        double[] result;
        if (source instanceof ImProImageViewer) {
            ImProImageViewer improViewer = (ImProImageViewer) source;
            IJRoiManager roiManager = improViewer.getRoiManager();
            if (roiManager == null) {
                result = null;
            }
            else {
                Roi roiToExtract = roiManager.getSpecialRoi(this);
                result = CometeIJMathTool.getDataAsFlatDoubleMatrixFromROI(source, roiToExtract, true);
            }
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Transmit data extracted
     * 
     * @param result The data extracted
     */
    protected void transmitData(double[] result) {
        // Once every cell is filled, further extractions are ignored until a reset or a grid or
        // region change sets the position back to [0, 0].
        if ((juxtapositionPosition[0] < juxtapositionDimension[0]) && (juxtapositionPosition[1] < juxtapositionDimension[1])) {
            double[] value = (double[]) imageViewer.getValue();
            // When no region exists the mosaic value is null, so nothing is copied, yet the
            // position below still advances.
            if (value != null) {
                // On the first cell the mosaic takes the source's gradient, log scale, fit range
                // and auto-fit, so all cells are displayed like the source.
                if ((juxtapositionPosition[0] == 0) && (juxtapositionPosition[1] == 0)) {
                    ImageViewer imageContext = getGraphicalImageContext();
                    if (imageContext != null) {
                        imageViewer.setGradient(imageContext.getGradient().clone());
                        imageViewer.setLogScale(imageContext.isLogScale());
                        imageViewer.setFitMinMax(imageContext.getFitMin(), imageContext.getFitMax());
                        imageViewer.setAutoBestFit(imageContext.isAutoBestFit());
                    }
                }
                // Cell offsets include the gap; for example, cell [0, 1] with a 10x8 region starts
                // at x = 1*(10+5) = 15, y = 0*(8+5) = 0.
                int startX = juxtapositionPosition[1] * (lastWidth + GRID_SIZE);
                int startY = juxtapositionPosition[0] * (lastHeight + GRID_SIZE);
                // Copies row by row from the flat region array, whose row length is lastWidth,
                // into the flat mosaic, whose row length is getDimX(); this needs the region
                // bounds unchanged since the mosaic was last sized, which the
                // updateRoiFields(true) calls on each region change keep.
                for (int y = 0; y < lastHeight; y++) {
                    for (int x = 0; x < lastWidth; x++) {
                        value[(y + startY) * imageViewer.getDimX() + x + startX] = result[y * lastWidth + x];
                    }
                }
                imageViewer.setFlatNumberMatrix(value, imageViewer.getDimX(), imageViewer.getDimY());
            }
            // Moves to the next cell within juxtapositionDimension through
            // ArrayUtils.incrementPosition.
            ArrayUtils.incrementPosition(juxtapositionDimension, juxtapositionPosition);
        }
    }

    /**
     * Sizes the mosaic as cells plus gaps; for example, 1 row by 2 columns of a 10x8 region gives
     * 2*10 + 1*5 = 25 by 1*8 + 0*5 = 8, i.e. 200 values, all NaN until cells are filled, and the
     * gaps stay NaN.
     */
    protected void resetData() {
        Arrays.fill(juxtapositionPosition, 0);
        int width, height, rw = lastWidth, rh = lastHeight;
        double[] data;
        // With no region (width or height below 1), the viewer receives a null matrix of size 0x0.
        if ((rw < 1) || (rh < 1)) {
            width = 0;
            height = 0;
            data = null;
        }
        else {
            width = juxtapositionDimension[1] * rw + ((juxtapositionDimension[1] - 1) * GRID_SIZE);
            height = juxtapositionDimension[0] * rh + ((juxtapositionDimension[0] - 1) * GRID_SIZE);
            data = new double[width * height];
            Arrays.fill(data, Double.NaN);
        }
        imageViewer.setFlatNumberMatrix(data, width, height);
    }

    /**
     * Syncs the recorded bounds and the four fields with the region currently in the source
     * viewer; a missing region sets the -1 sentinels and empty fields, and resetData = true also
     * rebuilds the blank mosaic so its cell size matches the new bounds.
     */
    protected void updateRoiFields(boolean resetData) {
        Roi currentRoi = getCurrentRoi();
        Rectangle bounds = currentRoi == null ? null : currentRoi.getBounds();
        if (bounds == null) {
            lastX = 0;
            lastY = 0;
            lastWidth = -1;
            lastHeight = -1;
            roiXField.setNumberValue("");
            roiYField.setNumberValue("");
            roiWidthField.setNumberValue("");
            roiHeightField.setNumberValue("");
        }
        else {
            lastX = bounds.x;
            lastY = bounds.y;
            lastWidth = bounds.width;
            lastHeight = bounds.height;
            roiXField.setNumberValue(String.valueOf(bounds.x));
            roiYField.setNumberValue(String.valueOf(bounds.y));
            roiWidthField.setNumberValue(String.valueOf(bounds.width));
            roiHeightField.setNumberValue(String.valueOf(bounds.height));
        }
        if (resetData) {
            resetData();
        }
    }

    protected String getOperationName() {
        return messageManager.getMessage("ImPro.Image.Juxtaposition.Title");
    }

    protected String[] getPropertiesToCheck() {
        return PROPERTIES_TO_CHECK;
    }

    protected String getDialogTitle() {
        return messageManager.getMessage("ImPro.Image.Juxtaposition.Title");
    }

    protected RoiDescriptionPanel initTitlePanel() {
        return new RoiDescriptionPanel("", messageManager, 1, 2, false, true);
    }

    /**
     * Any change to either spinner resizes the mosaic and restarts filling at the first cell.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (e != null) {
            updateRowAndColumnCount(true);
        }
    }

    /**
     * Reads [rows, columns] from the spinners and always clears the mosaic, discarding cells
     * already filled.
     */
    protected void updateRowAndColumnCount(boolean resetData) {
        juxtapositionDimension[0] = ((Number) nbOfRowsField.getValue()).intValue();
        juxtapositionDimension[1] = ((Number) nbOfColumnsField.getValue()).intValue();
        Arrays.fill(juxtapositionPosition, 0);
        resetData();
    }

    /**
     * Enter in any region field rebuilds the region from all four fields; the extraction button
     * copies asynchronously; reset clears the mosaic and restarts at the first cell.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e != null) {
            if ((e.getSource() == roiXField) || (e.getSource() == roiYField) || (e.getSource() == roiWidthField)
                    || (e.getSource() == roiHeightField)) {
                applyRoiFromFields();
            }
            else if (e.getSource() == extractionButton) {
                extractData(true);
            }
            else if (e.getSource() == resetButton) {
                resetData();
            }
        }
    }

    /**
     * An unreadable or too-small entry keeps the previous value; width and height fall back to at
     * least 1, so with no region (lastWidth -1) a width field holding "abc" yields 1.
     */
    protected void applyRoiFromFields() {
        lastX = getValue(roiXField, lastX, Integer.MIN_VALUE);
        lastY = getValue(roiYField, lastY, Integer.MIN_VALUE);
        lastWidth = getValue(roiWidthField, Math.max(lastWidth, 1), 1);
        lastHeight = getValue(roiHeightField, Math.max(lastHeight, 1), 1);
        Roi roi = roiGenerator.createNewRoi(lastX, lastY, lastWidth, lastHeight);
        ImageViewer imageContext = getGraphicalImageContext();
        if (imageContext != null) {
            // The new region replaces this processor's region in the source viewer;
            // updateRoiFields then reads it back, so the fields show what was stored, and with no
            // source viewer the fields are cleared.
            imageContext.getRoiManager().setSpecialRoi(this, roi);
            imageContext.repaint();
        }
        updateRoiFields(true);
    }

    /**
     * Returns defaultValue for a null field, for text that fails to parse (any exception is
     * caught), or for a value below minValue.
     */
    protected int getValue(StateFocusNumberTextField field, int defaultValue, int minValue) {
        int value;
        if (field == null) {
            value = defaultValue;
        }
        else {
            try {
                value = Integer.parseInt(field.getText());
                if (value < minValue) {
                    value = defaultValue;
                }
            }
            catch (Exception e) {
                value = defaultValue;
            }
        }
        return value;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    /**
     * Drawing tool registered for this processor; it creates and recognizes the named region,
     * shows or hides the mosaic dialog, and turns mouse, key and removal events into
     * updateRoiFields calls.
     */
    protected class JuxtapositionRoiGenerator extends DataRoiGenerator {

        /**
         * Cleared while the region is being dragged, so the mosaic is rebuilt once on release
         * instead of on every drag step.
         */
        protected volatile boolean canResetData;

        public JuxtapositionRoiGenerator() {
            super(null, null, ImageJuxtaposition.ICON, null);
            canResetData = true;
        }

        protected ImageViewer getImageViewer() {
            return ImageJuxtapositionProcessor.this.getGraphicalImageContext();
        }

        @Override
        public void setText(String text) {
            super.setText(text);
        }

        @Override
        public void setDescription(String description) {
            super.setDescription(description);
        }

        @Override
        public int getRoiMode() {
            return 20;
        }

        /**
         * Names the region when the user starts drawing it, so isCompatibleWithRoi can recognize
         * it later.
         */
        @Override
        public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
            Roi roi = new Roi(sx, sy, roiManager);
            roi.setName(ROI_NAME);
            return roi;
        }

        /**
         * Returns null when width or height is negative, which covers the -1 no-region sentinel; a
         * zero size still yields a region.
         */
        public Roi createNewRoi(int x, int y, int width, int height) {
            Roi roi;
            if ((width > -1) && (height > -1)) {
                roi = new Roi(x, y, width, height);
                roi.setName(ROI_NAME);
            }
            else {
                roi = null;
            }
            return roi;
        }

        /**
         * Accepts only plain Roi instances (subclasses are rejected by the exact class test) that
         * carry ROI_NAME.
         */
        @Override
        public boolean isCompatibleWithRoi(Roi roi) {
            return ((roi != null) && (Roi.class.equals(roi.getClass())) && (ROI_NAME.equals(roi.getName())));
        }

        @Override
        public boolean needsNoHandledRoi() {
            return false;
        }

        @Override
        public boolean isSilentRoi() {
            return false;
        }

        @Override
        public int getRoiModeMenu() {
            return 0;
        }

        @Override
        public int getPreferredPositionInMenu() {
            return 7;
        }

        @Override
        public Cursor getCursor() {
            return CURSOR;
        }

        @Override
        public String getActionCommand() {
            return COMMAND_NAME;
        }

        protected int getTool() {
            // We do nothing
            return 0;
        }

        protected Stroke generateRoiStroke() {
            return STROKE;
        }

        protected Color generateRoiColor() {
            return ROI_COLOR;
        }

        protected RoiGenerator getReferentRoiGenerator() {
            return ImageJuxtapositionProcessor.this;
        }

        /**
         * Creates the dialog on first use if needed.
         */
        protected boolean isDialogVisible(ImageViewer viewer) {
            return getImageDialog().isVisible();
        }

        /**
         * The dialog is positioned next to the viewer only when it was hidden, so a dialog the
         * user already moved stays in place, and it is raised in both cases.
         */
        protected void doShowDataDialog(ImageViewer viewer) {
            checkWindowAdapters(getImageDialog(), viewer);
            if (!getImageDialog().isVisible()) {
                getImageDialog().setLocationRelativeTo(viewer);
                getImageDialog().setVisible(true);
            }
            getImageDialog().toFront();
        }

        protected void doHideDataDialog(ImageViewer viewer) {
            getImageDialog().setVisible(false);
        }

        protected void updateDataBounds(ImageViewer viewer) {
            /* not needed */
        }

        /**
         * Acts only when no region is recorded yet, the dialog's fields exist and a region is
         * present, so a region that appeared without passing through the mouse or key handlers
         * still fills the fields and sizes the mosaic.
         */
        protected void updateData(IMaskedImageViewer viewer) {
            if (((lastHeight < 0) || (lastWidth < 0)) && (viewer != null)) {
                if ((roiXField != null) && (roiYField != null) && (roiWidthField != null) && (roiHeightField != null)) {
                    if ((viewer.getRoiManager().getSpecialRoi(this) != null) || (getCurrentRoi() != null)) {
                        updateRoiFields(true);
                    }
                }
            }
        }

        @Override
        public MouseEvent adaptMouseDraggedEvent(MouseEvent event) {
            // Marks that a drag is in progress so the release handler knows to refresh.
            canResetData = false;
            return super.adaptMouseDraggedEvent(event);
        }

        @Override
        public MouseEvent adaptMouseReleasedEvent(MouseEvent event) {
            // Refreshes only after a drag, not after a plain click.
            if (!canResetData) {
                canResetData = true;
                updateRoiFields(canResetData);
            }
            return super.adaptMouseReleasedEvent(event);
        }

        /**
         * A key handled by the superclass while a region existed refreshes the fields; otherwise,
         * when isAltKeyCodes holds for the viewer, A selects the whole image, e.g. a 512x256 image
         * becomes the region (0, 0, 512, 256).
         */
        @Override
        public boolean keyPressed(KeyEvent e) {
            boolean treated = false;
            if (e != null) {
                ImageViewer viewer = recoverViewer(e.getComponent());
                if (viewer != null) {
                    Roi roi = getCurrentRoi(viewer);
                    treated = super.keyPressed(e);
                    if (treated && (roi != null)) {
                        canResetData = true;
                        updateRoiFields(true);
                    }
                    else if (isAltKeyCodes(viewer) && e.getKeyCode() == KeyEvent.VK_A) {
                        canResetData = true;
                        viewer.getRoiManager().setSpecialRoi(getReferentRoiGenerator(),
                                createNewRoi(0, 0, viewer.getDimX(), viewer.getDimY()));
                        viewer.repaint();
                        updateRoiFields(true);
                        treated = true;
                    }
                }
            }
            return treated;
        }

        @Override
        public boolean keyReleased(KeyEvent e) {
            // Reports A as handled on release under the same modifier condition used on press, so
            // the press and release of that shortcut are both consumed.
            boolean treated = super.keyReleased(e);
            if (!treated && isAltKeyCodes(recoverViewer(e.getComponent()))) {
                treated = e.getKeyCode() == KeyEvent.VK_A;
            }
            return treated;
        }

        @Override
        public void roiDeleted(RoiEvent event) {
            // Ownership is checked before the superclass handles the deletion, and the same answer
            // then decides whether the fields are refreshed once it is done.
            boolean myRoi = isMyRoi(event);
            if (myRoi) {
                canResetData = true;
            }
            super.roiDeleted(event);
            if (myRoi) {
                updateRoiFields(true);
            }
        }

        @Override
        public void roiRemoved(Roi roi, IJRoiManager roiManager) {
            // Refreshes after every removal without checking which region it was, so the fields
            // and the mosaic follow the state left by the superclass.
            canResetData = true;
            super.roiRemoved(roi, roiManager);
            updateRoiFields(true);
        }

    }
}
