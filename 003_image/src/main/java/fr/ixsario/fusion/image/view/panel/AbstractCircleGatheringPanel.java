/*
 * Displays acquisition metadata for circle gathering (center X and Z, wavelength, detector bias,
 * distance, pixel size) above a NormalizationPanel, and hands the selected intensity monitors to a
 * subclass operation. Construction runs init, which creates the delegate and, when asked, builds
 * and lays out components, then refreshes the values. setAcquisitionDataManager moves the listener
 * registration to the new manager and refreshes. acquisitionDataChanged refreshes only for events
 * from the current manager that touch the subclass's concerned properties. apply passes the
 * monitors to the abstract apply(String[]) and logs any failure, while validation, cancel and
 * position calls go to the normalization panel.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Base {@link ParametersPanel} for circle gathering operations
 */
public abstract class AbstractCircleGatheringPanel extends ParametersPanel implements IAcquisitionDataTarget,
        IPositionTarget {

    private static final long serialVersionUID = 3534101031765365371L;

    protected CardLayout cardLayout;

    /**
     * Created empty by initMiddlePanel and placed in row 1 of the layout, with the larger
     * TOP_INSETS.
     */
    protected JPanel topPanel;

    // Boite recapitulative
    protected JPanel sourceMetaDataPanel;

    /**
     * Labels and fields of the metadata box are built in initComponents, filled by doRefreshValues
     * and cleared by setNoValue.
     */
    protected JLabel centerXLabel;
    protected StateFocusNumberTextField centerXField;
    protected JLabel centerZLabel;
    protected StateFocusNumberTextField centerZField;
    protected JLabel waveLengthLabel;
    protected StateFocusNumberTextField waveLengthField;
    protected JLabel biasLabel;
    protected StateFocusNumberTextField biasField;
    protected JLabel distanceLabel;
    protected StateFocusNumberTextField distanceField;
    protected JLabel pixelSizeLabel;
    /**
     * pixelXField and pixelYField show the pixel size multiplied by the X and Z binning, with
     * pixelVSLabel placed between them.
     */
    protected StateFocusNumberTextField pixelXField;
    protected JLabel pixelVSLabel;
    protected StateFocusNumberTextField pixelYField;

    protected NormalizationPanel normalizationPanel;

    /**
     * Holds the mediators registered through addMediator and removeMediator; it is created in init
     * before anything else.
     */
    private TargetDelegate targetDelegate;

    /**
     * TOP_INSETS is used only for topPanel, while DEFAULT_INSETS leaves no top gap so the lower
     * rows sit close to the row above.
     */
    protected static final Insets TOP_INSETS = new Insets(5, 5, 5, 5);
    protected static final Insets DEFAULT_INSETS = new Insets(0, 5, 5, 5);

    /**
     * Used as the logger name in transmit; init replaces a null value with a fixed default name.
     */
    protected String applicationId;

    /**
     * Null until setAcquisitionDataManager is called; while it is null, refreshValues clears every
     * field.
     */
    protected IAcquisitionDataManager acquisitionDataManager;

    /**
     * Passes doInitComponents as true, so components are built, laid out and filled straight away.
     */
    public AbstractCircleGatheringPanel(String applicationId, MessageManager messageManager) {
        this(applicationId, messageManager, true);
    }

    /**
     * Constructor
     * 
     * @param applicationId The application Id (used to display log if needed)
     * @param messageManager The {@link MessageManager} to use
     * @param doInitComponents Whether to initialize the components
     */
    public AbstractCircleGatheringPanel(String applicationId, MessageManager messageManager, boolean doInitComponents) {
        // GridBagLayout is needed because layoutComponents stacks its rows with GridBagConstraints
        // in column 0.
        super(messageManager, new GridBagLayout());
        // init must run before refreshValues because the refresh writes into the fields it
        // creates. When doInitComponents is false, the fields stay null and no refresh runs here,
        // since setNoValue would dereference them.
        init(applicationId, doInitComponents);
        if (doInitComponents) {
            refreshValues();
        }
    }

    protected void init(String applicationId, boolean initComponents) {
        targetDelegate = new TargetDelegate();
        this.applicationId = applicationId == null ? "DataConnectionManagement" : applicationId;
        // Starting with no manager makes the first refreshValues take the setNoValue branch and
        // clear all fields.
        acquisitionDataManager = null;
        // initComponents must come first, since layoutComponents adds the components it creates.
        if (initComponents) {
            initComponents();
            layoutComponents();
        }
    }

    protected String getApplicationId() {
        return applicationId;
    }

    protected void initComponents() {
        cardLayout = new CardLayout();

        // setAcquisitionDataManager, validatePanel, cancel and setPositions call this panel
        // without a null check, so it must exist before any of them is used.
        normalizationPanel = new NormalizationPanel(messageManager);

        // Zone recapitulative
        String titleSeparatorKey = "ImPro.Data.Meta.Title.Separator";
        centerXField = generateNumberTextField(false, 5);
        // The two center labels use a plain message lookup, while the labels below combine a
        // message key with titleSeparatorKey.
        centerXLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Coordinate.Center.X"),
                SwingConstants.RIGHT);
        centerZField = generateNumberTextField(false, 5);
        centerZLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Coordinate.Z"),
                SwingConstants.RIGHT);
        waveLengthLabel = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.WaveLength",
                titleSeparatorKey, SwingConstants.RIGHT);
        biasLabel = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.DetectorBias",
                titleSeparatorKey, SwingConstants.RIGHT);
        biasField = generateNumberTextField(false, 0);
        waveLengthField = generateNumberTextField(false, 5);
        distanceLabel = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.Distance",
                titleSeparatorKey, SwingConstants.RIGHT);
        distanceField = generateNumberTextField(false, 3);
        pixelSizeLabel = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.PixelSize",
                titleSeparatorKey, SwingConstants.RIGHT);
        pixelXField = generateNumberTextField(false, 2);
        pixelVSLabel = new JLabel("\u00D7");
        pixelVSLabel.setFont(GUIUtilities.DEFAULT_FONT);
        pixelVSLabel.setVerticalAlignment(SwingConstants.CENTER);
        pixelYField = generateNumberTextField(false, 2);

    }

    /**
     * Stacks four rows in column 0: topPanel in row 1, the metadata box in row 2, the
     * normalization panel in row 3, and glue in row 4. Only the glue has weighty 1, so it takes
     * all extra height and keeps the other rows at the top.
     */
    protected void layoutComponents() {
        // Must run before topPanel is added below, because this is where topPanel is created.
        initMiddlePanel();
        GridBagConstraints topPanelConstraints = new GridBagConstraints();
        topPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        topPanelConstraints.gridx = 0;
        topPanelConstraints.gridy = 1;
        topPanelConstraints.weightx = 1;
        topPanelConstraints.weighty = 0;
        topPanelConstraints.insets = TOP_INSETS;
        add(topPanel, topPanelConstraints);

        GridBagConstraints sourceMetaDataConstraints = new GridBagConstraints();
        sourceMetaDataConstraints.fill = GridBagConstraints.HORIZONTAL;
        sourceMetaDataConstraints.gridx = 0;
        sourceMetaDataConstraints.gridy = 2;
        sourceMetaDataConstraints.weightx = 1;
        sourceMetaDataConstraints.weighty = 0;
        sourceMetaDataConstraints.insets = DEFAULT_INSETS;
        // Creates sourceMetaDataPanel, so it must run before the add on the next line.
        buildSourceMetaDataPanel();
        add(sourceMetaDataPanel, sourceMetaDataConstraints);

        GridBagConstraints normalizationConstraints = new GridBagConstraints();
        normalizationConstraints.fill = GridBagConstraints.HORIZONTAL;
        normalizationConstraints.gridx = 0;
        normalizationConstraints.gridy = 3;
        normalizationConstraints.weightx = 1;
        normalizationConstraints.weighty = 0;
        normalizationConstraints.insets = DEFAULT_INSETS;
        add(normalizationPanel, normalizationConstraints);

        GridBagConstraints pushPanelConstraints = new GridBagConstraints();
        pushPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        pushPanelConstraints.gridx = 0;
        pushPanelConstraints.gridy = 4;
        pushPanelConstraints.weightx = 1;
        pushPanelConstraints.weighty = 1;
        pushPanelConstraints.insets = DEFAULT_INSETS;
        pushPanelConstraints.anchor = GridBagConstraints.PAGE_START;
        add(Box.createGlue(), pushPanelConstraints);

    }

    /**
     * Refreshes only when the event is non-null, comes from the manager currently set, and
     * FusionUtils reports a change in one of getConcernedProperties.
     */
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        // The identity check ignores events from any other manager.
        if ((event != null) && (event.getSource() == acquisitionDataManager)
                && FusionUtils.acquisitionDataChanged(event, getConcernedProperties())) {
            refreshValues();
        }
    }

    /**
     * Names of the acquisition properties that trigger a refresh for the concrete panel.
     */
    protected abstract String[] getConcernedProperties();

    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    /**
     * When the manager changes, the listener is removed from the old one, the fields are
     * refreshed, and then the listener is added to the new one. Passing the same manager again
     * does nothing here except forward it to normalizationPanel, which receives it on every call.
     */
    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        if (!ObjectUtils.sameObject(acquisitionDataManager, this.acquisitionDataManager)) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            refreshValues();
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
        }
        normalizationPanel.setAcquisitionDataManager(acquisitionDataManager);
    }

    /**
     * Default hook that only creates an empty BorderLayout topPanel; layoutComponents calls it
     * first.
     */
    protected void initMiddlePanel() {
        topPanel = new JPanel(new BorderLayout());

    }

    /**
     * Builds a five-row grid. Row 1 holds centerX label and field in columns 0 and 1, and centerZ
     * label and field in columns 2 and 3. Rows 2 to 4 hold wavelength, bias and distance as a
     * label and field followed by glue. Row 5 holds the pixel size label, X field, separator and Y
     * field in columns 0 to 3. x counts columns within a row, and y advances after the last cell
     * of each row.
     */
    protected void buildSourceMetaDataPanel() {
        sourceMetaDataPanel = new JPanel(new GridBagLayout());
        // Fields and glue get weight 0.5 while labels get 0, so extra width goes to columns 1 to 3
        // and the label column stays at its preferred width.
        double refWeight = .5;
        int x = 0;
        int y = 1;
        GridBagConstraints centerXLabelConstraints = new GridBagConstraints();
        centerXLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        centerXLabelConstraints.gridx = x++;
        centerXLabelConstraints.gridy = y;
        centerXLabelConstraints.weightx = 0;
        centerXLabelConstraints.weighty = 0;
        centerXLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(centerXLabel, centerXLabelConstraints);

        GridBagConstraints centerXFieldConstraints = new GridBagConstraints();
        centerXFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        centerXFieldConstraints.gridx = x++;
        centerXFieldConstraints.gridy = y;
        centerXFieldConstraints.weightx = refWeight;
        centerXFieldConstraints.weighty = 0;
        centerXFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(centerXField, centerXFieldConstraints);

        GridBagConstraints centerZLabelConstraints = new GridBagConstraints();
        // Unlike the other labels, this one uses fill NONE, so it keeps its preferred size inside
        // column 2.
        centerZLabelConstraints.fill = GridBagConstraints.NONE;
        centerZLabelConstraints.gridx = x++;
        centerZLabelConstraints.gridy = y;
        centerZLabelConstraints.weightx = 0;
        centerZLabelConstraints.weighty = 0;
        centerZLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(centerZLabel, centerZLabelConstraints);

        GridBagConstraints centerZFieldConstraints = new GridBagConstraints();
        centerZFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        centerZFieldConstraints.gridx = x;
        centerZFieldConstraints.gridy = y++;
        centerZFieldConstraints.weightx = refWeight;
        centerZFieldConstraints.weighty = 0;
        centerZFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(centerZField, centerZFieldConstraints);

        // Resets x so the next row starts again at column 0.
        x = 0;
        GridBagConstraints waveLengthLabelConstraints = new GridBagConstraints();
        waveLengthLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        waveLengthLabelConstraints.gridx = x++;
        waveLengthLabelConstraints.gridy = y;
        waveLengthLabelConstraints.weightx = 0;
        waveLengthLabelConstraints.weighty = 0;
        waveLengthLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(waveLengthLabel, waveLengthLabelConstraints);

        GridBagConstraints waveLengthFieldConstraints = new GridBagConstraints();
        waveLengthFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        waveLengthFieldConstraints.gridx = x++;
        waveLengthFieldConstraints.gridy = y;
        waveLengthFieldConstraints.weightx = refWeight;
        waveLengthFieldConstraints.weighty = 0;
        waveLengthFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(waveLengthField, waveLengthFieldConstraints);

        GridBagConstraints waveLengthGlueConstraints = new GridBagConstraints();
        waveLengthGlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        waveLengthGlueConstraints.gridx = x;
        waveLengthGlueConstraints.gridy = y++;
        waveLengthGlueConstraints.weightx = refWeight;
        waveLengthGlueConstraints.weighty = 0;
        // The glue spans from column 2 to the end of the row, which keeps the wavelength field in
        // column 1, aligned with centerXField above it.
        waveLengthGlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        waveLengthGlueConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(Box.createGlue(), waveLengthGlueConstraints);

        x = 0;
        GridBagConstraints biasLabelConstraints = new GridBagConstraints();
        biasLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        biasLabelConstraints.gridx = x++;
        biasLabelConstraints.gridy = y;
        biasLabelConstraints.weightx = 0;
        biasLabelConstraints.weighty = 0;
        biasLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(biasLabel, biasLabelConstraints);

        GridBagConstraints biasFieldConstraints = new GridBagConstraints();
        biasFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        biasFieldConstraints.gridx = x++;
        biasFieldConstraints.gridy = y;
        biasFieldConstraints.weightx = refWeight;
        biasFieldConstraints.weighty = 0;
        biasFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(biasField, biasFieldConstraints);

        GridBagConstraints biasGlueConstraints = new GridBagConstraints();
        biasGlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        biasGlueConstraints.gridx = x;
        biasGlueConstraints.gridy = y++;
        biasGlueConstraints.weightx = refWeight;
        biasGlueConstraints.weighty = 0;
        biasGlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        biasGlueConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(Box.createGlue(), biasGlueConstraints);

        x = 0;
        GridBagConstraints distanceLabelConstraints = new GridBagConstraints();
        distanceLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        distanceLabelConstraints.gridx = x++;
        distanceLabelConstraints.gridy = y;
        distanceLabelConstraints.weightx = 0;
        distanceLabelConstraints.weighty = 0;
        distanceLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(distanceLabel, distanceLabelConstraints);

        GridBagConstraints distanceFieldConstraints = new GridBagConstraints();
        distanceFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        distanceFieldConstraints.gridx = x++;
        distanceFieldConstraints.gridy = y;
        distanceFieldConstraints.weightx = refWeight;
        distanceFieldConstraints.weighty = 0;
        distanceFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(distanceField, distanceFieldConstraints);

        GridBagConstraints distanceGlueConstraints = new GridBagConstraints();
        distanceGlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        distanceGlueConstraints.gridx = x;
        distanceGlueConstraints.gridy = y++;
        distanceGlueConstraints.weightx = refWeight;
        distanceGlueConstraints.weighty = 0;
        // Here the glue covers exactly columns 2 and 3 (gridwidth 2) instead of REMAINDER.
        distanceGlueConstraints.gridwidth = 2;
        distanceGlueConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(Box.createGlue(), distanceGlueConstraints);

        x = 0;
        GridBagConstraints pixelSizeLabelConstraints = new GridBagConstraints();
        pixelSizeLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        pixelSizeLabelConstraints.gridx = x++;
        pixelSizeLabelConstraints.gridy = y;
        pixelSizeLabelConstraints.weightx = 0;
        pixelSizeLabelConstraints.weighty = 0;
        pixelSizeLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(pixelSizeLabel, pixelSizeLabelConstraints);

        GridBagConstraints pixelXFieldConstraints = new GridBagConstraints();
        pixelXFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        pixelXFieldConstraints.gridx = x++;
        pixelXFieldConstraints.gridy = y;
        pixelXFieldConstraints.weightx = refWeight;
        pixelXFieldConstraints.weighty = 0;
        pixelXFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(pixelXField, pixelXFieldConstraints);

        GridBagConstraints pixelVSLabelConstraints = new GridBagConstraints();
        // The separator label takes no extra width and keeps its preferred size between the two
        // pixel fields.
        pixelVSLabelConstraints.fill = GridBagConstraints.NONE;
        pixelVSLabelConstraints.gridx = x++;
        pixelVSLabelConstraints.gridy = y;
        pixelVSLabelConstraints.weightx = 0;
        pixelVSLabelConstraints.weighty = 0;
        pixelVSLabelConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(pixelVSLabel, pixelVSLabelConstraints);

        GridBagConstraints pixelYFieldConstraints = new GridBagConstraints();
        pixelYFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        pixelYFieldConstraints.gridx = x;
        pixelYFieldConstraints.gridy = y++;
        pixelYFieldConstraints.weightx = refWeight;
        pixelYFieldConstraints.weighty = 0;
        pixelYFieldConstraints.insets = DEFAULT_INSETS;
        sourceMetaDataPanel.add(pixelYField, pixelYFieldConstraints);

    }

    /**
     * A missing manager clears the fields; otherwise doRefreshValues reads every value from it.
     */
    public void refreshValues() {
        if (acquisitionDataManager == null) {
            setNoValue();
        } else {
            doRefreshValues();
        }
    }

    /**
     * Bias is set with String.valueOf and skips setFieldValue, so it gets neither the NaN check
     * nor field formatting. The other values go through setFieldValue, whose overload depends on
     * the getter's type.
     */
    protected void doRefreshValues() {
        biasField.setNumberValue(String.valueOf(acquisitionDataManager.getDetectorBias()));
        setFieldValue(waveLengthField, acquisitionDataManager.getWaveLength());
        setFieldValue(distanceField, acquisitionDataManager.getDistance());
        double pixelSize = acquisitionDataManager.getPixelSize();
        // pixelSize is a double, so the product uses the double overload. For example, a pixel
        // size of 75 with an X bin of 2 shows 150.
        setFieldValue(pixelXField, pixelSize * acquisitionDataManager.getXBin().intValue());
        setFieldValue(pixelYField, pixelSize * acquisitionDataManager.getZBin().intValue());

        setFieldValue(centerXField, acquisitionDataManager.getX0());
        setFieldValue(centerZField, acquisitionDataManager.getZ0());

    }

    /**
     * Clears the seven metadata fields only; the normalization panel is left as it is.
     */
    protected void setNoValue() {
        centerXField.clear();
        centerZField.clear();
        biasField.clear();
        waveLengthField.clear();
        distanceField.clear();
        pixelXField.clear();
        pixelYField.clear();
    }

    /**
     * The result depends only on the normalization panel; the metadata fields are not checked.
     */
    @Override
    public boolean validatePanel() {
        return normalizationPanel.validatePanel();
    }

    @Override
    public void cancel() {
        normalizationPanel.cancel();
    }

    @Override
    public void apply() {
        transmit();
    }

    /**
     * Any exception from apply(String[]) is logged as SEVERE, under the application id, with the
     * message "Failed to do " plus getOperationName(). It is not rethrown, so apply() returns
     * normally even when the operation fails.
     */
    protected void transmit() {
        try {
            apply(normalizationPanel.getSelectedIntensityMonitors());
        } catch (Exception e) {
            Logger.getLogger(getApplicationId()).log(Level.SEVERE, "Failed to do " + getOperationName(), e);
        }
    }

    /**
     * Receives the intensity monitor names selected in the normalization panel.
     */
    protected abstract void apply(String[] intensityMonitorsNames);

    protected abstract String getOperationName();

    /**
     * Works like == except that NaN matches NaN. For example, same(NaN, NaN) is true, same(NaN, 1)
     * is false, and same(0.0, -0.0) is true because == holds.
     */
    protected boolean same(double d1, double d2) {
        boolean same;
        if (d1 == d2) {
            same = true;
        } else if (Double.isNaN(d1)) {
            same = Double.isNaN(d2);
        } else {
            same = false;
        }
        return same;
    }

    /**
     * Builds the pattern from the precision, so precision 2 gives "%1$.2f".
     */
    protected String formatFloatingValue(Number value, int precision) {
        return Format.format("%1$." + precision + "f", value);
    }

    /**
     * A NaN puts the field into its error state; any other value is formatted with the format
     * FusionUtils prefers for that field.
     */
    protected void setFieldValue(StateFocusNumberTextField field, double value) {
        if (Double.isNaN(value)) {
            field.setError();
        } else {
            field.setNumberValue(FusionUtils.formatNumber(value, FusionUtils.getPreferredFormat(field), true));
        }
    }

    /**
     * The float overload always formats with two decimals through formatFloatingValue and ignores
     * the field's preferred format.
     */
    protected void setFieldValue(StateFocusNumberTextField field, float value) {
        if (Float.isNaN(value)) {
            field.setError();
        } else {
            field.setNumberValue(formatFloatingValue(value, 2));
        }
    }

    /**
     * Returns null when there is no normalization panel.
     */
    @Override
    public int[] getPositions() {
        return normalizationPanel == null ? null : normalizationPanel.getPositions();
    }

    /**
     * When there is no normalization panel, the call does nothing.
     */
    @Override
    public void setPositionAt(int shapeIndex, int position) {
        if (normalizationPanel != null) {
            normalizationPanel.setPositionAt(shapeIndex, position);
        }
    }

    @Override
    public void setPositions(int... positions) {
        normalizationPanel.setPositions(positions);
    }
}
