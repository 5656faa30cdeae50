/*
 * Turns the inherited running sum into a mean: it counts each stored accumulation and divides by
 * that count when the result is published.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.lib.project.data.FlatData;

public class ImageMeanProcessor extends ImageSumProcessor {

    public final static String MEAN_COMMAND_NAME = "ImageMean";

    private volatile int count = 0;

    @Override
    protected void resetData() {
        super.resetData();
        count = 0;
    }

    /**
     * Each setData call is one added frame, so count equals the number of frames summed since the
     * last reset.
     */
    @Override
    protected void setData(FlatData data) {
        super.setData(data);
        count++;
    }

    @Override
    public String getCommandName() {
        return MEAN_COMMAND_NAME;
    }

    /**
     * Divides in place, e.g. a sum of 30 over three frames becomes 10, so the passed array itself
     * holds the mean afterwards.
     */
    @Override
    protected void notifyChangeImageData(FlatData data) {
        double[] value = (double[]) data.getValue();
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                value[i] = value[i] / count;
            }
        }
        super.notifyChangeImageData(data);
    }

}
