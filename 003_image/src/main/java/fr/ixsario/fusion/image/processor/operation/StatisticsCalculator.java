/*
 * Computes a chosen set of statistics over the pixels of the masked viewer's region of interest.
 * The constructor turns eight flags into consecutive slot indices in a fixed order, with -1 for
 * each statistic turned off. statistics() resolves the context and the OperationData the same way
 * the integration calculator does, then fills one double[] through
 * CalculationTools.fillStatistics. It can log the count, and it stores the whole array per image,
 * or each slot into its own per-position stack in global mode. knownResultNames labels created and
 * recovered data; effectiveResultNames may leave out a hidden count.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

public class StatisticsCalculator extends AbstractOperationCalculator {

    /**
     * These labels are both the displayed result names and the keys read back from a group in
     * recoverParametersAndResults.
     */
    private static final String MIN = "minimum";
    private static final String MAX = "maximum";
    private static final String MEAN = "mean";
    private static final String MEDIAN = "median";
    private static final String STANDARD_DEVIATION = "standard deviation";
    private static final String SAMPLE_STANDARD_DEVIATION = "sample standard deviation";
    private static final String POISSON_STANDARD_DEVIATION = "Poisson distribution standard deviation";
    private static final String COUNT = "count";

    protected final String operationName;
    /**
     * True only when the count is computed but hidden, in which case it is written to the log
     * instead.
     */
    protected final boolean countInLogs;
    protected final String[] knownResultNames;
    protected final String[] effectiveResultNames;
    /**
     * Length of the result array; each non-negative index below addresses one of its slots.
     */
    protected final int resultCount;
    protected final int minIndex;
    protected final int maxIndex;
    protected final int meanIndex;
    protected final int medianIndex;
    protected final int stdDevIndex;
    protected final int sampleStdDevIndex;
    protected final int poissonStdDevIndex;
    protected final int countIndex;

    /**
     * Slots are handed out in the order min, max, mean, median, std dev, sample std dev, Poisson
     * std dev, count. With only min, mean and count set: minIndex 0, meanIndex 1, countIndex 2,
     * all others -1, resultCount 3.
     */
    public StatisticsCalculator(String operationName, boolean min, boolean max, boolean mean, boolean median,
            boolean stdDev, boolean sampleStdDev, boolean poissonStdDev, boolean count, boolean countVisible) {
        super();
        this.operationName = operationName;
        this.countInLogs = count && !countVisible;
        List<String> results = new ArrayList<String>();
        int resCount = 0;
        if (min) {
            results.add(MIN);
            minIndex = resCount++;
        } else {
            minIndex = -1;
        }
        if (max) {
            results.add(MAX);
            maxIndex = resCount++;
        } else {
            maxIndex = -1;
        }
        if (mean) {
            results.add(MEAN);
            meanIndex = resCount++;
        } else {
            meanIndex = -1;
        }
        if (median) {
            results.add(MEDIAN);
            medianIndex = resCount++;
        } else {
            medianIndex = -1;
        }
        if (stdDev) {
            results.add(STANDARD_DEVIATION);
            stdDevIndex = resCount++;
        } else {
            stdDevIndex = -1;
        }
        if (sampleStdDev) {
            results.add(SAMPLE_STANDARD_DEVIATION);
            sampleStdDevIndex = resCount++;
        } else {
            sampleStdDevIndex = -1;
        }
        if (poissonStdDev) {
            results.add(POISSON_STANDARD_DEVIATION);
            poissonStdDevIndex = resCount++;
        } else {
            poissonStdDevIndex = -1;
        }
        if (count) {
            results.add(COUNT);
            countIndex = resCount++;
        } else {
            countIndex = -1;
        }
        resultCount = resCount;
        // When only the sample deviation is requested, its label becomes "standard deviation", but
        // the value is still written at sampleStdDevIndex.
        if (sampleStdDev && !stdDev) {
            results.set(results.indexOf(SAMPLE_STANDARD_DEVIATION), STANDARD_DEVIATION);
        }
        knownResultNames = results.toArray(new String[results.size()]);
        // A hidden count is removed from the effective names only; the known names and resultCount
        // keep its slot, so indices still line up with the result array.
        if ((!countVisible) && count) {
            results.remove(COUNT);
            effectiveResultNames = results.toArray(new String[results.size()]);
        } else {
            // Cloned so the two arrays are distinct objects.
            effectiveResultNames = knownResultNames.clone();
        }
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public String[] getKnownResultNames() {
        return knownResultNames;
    }

    @Override
    public String[] getEffectiveResultNames() {
        return effectiveResultNames;
    }

    /**
     * Any of the eight labels maps to POINT_RANK whether or not that statistic is enabled; other
     * names and null give null.
     */
    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        if (resultName != null) {
            switch (resultName) {
                case MIN:
                case MAX:
                case MEAN:
                case MEDIAN:
                case STANDARD_DEVIATION:
                case SAMPLE_STANDARD_DEVIATION:
                case POISSON_STANDARD_DEVIATION:
                case COUNT:
                    rank = POINT_RANK;
                    break;
                default:
                    rank = null;
                    break;
            }
        }
        return rank;
    }

    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        String[] resultNames = null;
        String[] parameterNames = null;
        Object[] results = null;
        Object[] parameters = null;
        // Uses the known names, which include a hidden count, so each recovered value lines up
        // with a result slot.
        resultNames = knownResultNames.clone();
        Collection<Object> resultList = new ArrayList<Object>();
        if (singleImage) {
            for (String name : resultNames) {
                // Each missing scalar entry defaults to NAN.
                resultList.add(NexusUtils.getDoubleValue(group, name, NAN));
            }
        } else {
            for (String name : resultNames) {
                resultList.add(NexusUtils.extractArrayValue(group, name, false));
            }
        }
        results = resultList.toArray(new Object[resultList.size()]);
        resultList.clear();
        return new Object[][] { parameterNames, parameters, resultNames, results };
    }

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        statistics();
    }

    public void statistics() {
        OperationData statisticsData = null;
        boolean shouldCreateData = false;
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        int globalIndex = -1;
        // From here to the data lookup the flow matches IntegrationCalculator.integration():
        // context or inherited positions, a global index only in per-image mode, and an operation
        // index only in global mode.
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        if (imageViewer instanceof IImageContext) {
            imageContext = (IImageContext) imageViewer;
            position = imageContext.getPositions();
            stackShape = imageContext.getStackShape();
            if (!isMakeGlobalResult()) {
                globalIndex = imageContext.getNextGlobalOperationIndex();
            }
        } else {
            position = positions;
            stackShape = getStackShape(position);
        }
        int dimX, dimY;
        if (imageContext == null) {
            dimX = -1;
            dimY = -1;
        } else {
            dimX = imageContext.getDimX();
            dimY = imageContext.getDimY();
        }
        Integer index;
        if (isMakeGlobalResult()) {
            if (imageContext == null) {
                synchronized (this) {
                    // The shared counter is bumped under the lock on this so concurrent calls get
                    // distinct indices.
                    index = Integer.valueOf(operationIndex++);
                }
            } else {
                index = Integer.valueOf(imageContext.getNextOperationIndex());
            }
            statisticsData = operationMap.get(index);
            if (statisticsData == null) {
                shouldCreateData = true;
            }
        } else {
            index = null;
            shouldCreateData = true;
        }
        if (shouldCreateData) {
            String origin = getExperimentUri();
            String shortOrigin = createShortOrigin();
            String imagePosition = getImagePosition(position);
            // Without an experiment URI nothing is created, so no statistics are computed.
            if (origin != null) {
                try {
                    macroSource.setData(RoiAndPluginUtil.plugInFilterToString(operationName, null));
                } catch (Exception e) {
                    Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
                }
                statisticsData = createOperationData(imageContext, operationName, origin, shortOrigin, imagePosition,
                        dimX, dimY, null, null);
                if (statisticsData != null) {
                    if (!isMakeGlobalResult()) {
                        statisticsData.setIndex(globalIndex);
                    }
                    statisticsData.setResultNames(knownResultNames);
                    if (index != null) {
                        // An object already stored by another thread for this index wins, so all
                        // writers fill the same stacks.
                        OperationData tmp = operationMap.putIfAbsent(index, statisticsData);
                        if (tmp != null) {
                            statisticsData = tmp;
                        }
                    }
                }
            }
        }
        if (statisticsData != null) {
            // fillStatistics writes only at the non-negative indices; the array is sized by
            // resultCount so a hidden count still has a slot.
            double[] result = new double[resultCount];
            AbstractNumberMatrix<Double> imageMatrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
            CalculationTools.fillStatistics(result, minIndex, maxIndex, meanIndex, medianIndex, stdDevIndex,
                    sampleStdDevIndex, poissonStdDevIndex, countIndex,
                    imageMatrix == null ? null : (double[]) imageMatrix.getFlatValue());
            // countInLogs implies count was enabled, so countIndex is a valid slot here; the count
            // is logged as an int next to the viewer text and operation name.
            if (countInLogs) {
                Logger.getLogger(computeApplicationId()).log(
                        Level.INFO,
                        String.format(messageManager.getMessage("ImPro.Operation.Statistics.Count.Log"),
                                imageViewer.getText(), Integer.toString((int) result[countIndex]), operationName));
            }
            // In per-image mode the whole array becomes the result and is sent at once.
            if (index == null) {
                statisticsData.setResult(result);
                transmitOperationData(statisticsData);
            } else {
                // In global mode the result is an Object[] holding one stack per statistic.
                Object[] centerResult = (Object[]) statisticsData.getResult();
                if (centerResult == null) {
                    synchronized (statisticsData) {
                        centerResult = (Object[]) statisticsData.getResult();
                        // The check is repeated under the lock so the stacks are created once.
                        // This happens only when the position depth equals the stack rank.
                        if ((centerResult == null) && (stackShape != null) && (position.length == stackShape.length)) {
                            centerResult = (Object[]) createPointStacks(resultCount, stackShape);
                            statisticsData.setResult(centerResult);
                        }
                    }
                }
                if (centerResult != null) {
                    // Each stack is walked along the position. Each slot of the result is then
                    // stored at the last coordinate of its own stack.
                    for (int i = 0; i < resultCount; i++) {
                        // For resultCount 2 and position {1, 3}, slot 0 descends into
                        // centerResult[0][1] and stores result[0] at index 3; slot 1 does the same
                        // within centerResult[1].
                        Object stackResult = centerResult[i];
                        int pos = 0;
                        while (pos < position.length - 1) {
                            stackResult = ((Object[]) stackResult)[position[pos]];
                            pos++;
                        }
                        ((double[]) stackResult)[position[pos]] = result[i];
                    }
                    // The shared data is sent after each point only when continuous sending is on.
                    if (isContinuousSend()) {
                        transmitOperationData(statisticsData);
                    }
                }
            }
        }
    }

    @Override
    public boolean isThreadSafe() {
        // Reports true; the counter, operationMap and stack creation are accessed under a lock on
        // this, through putIfAbsent, or under the data object's lock.
        return true;
    }

}
