/*
 * Threshold plugin for 2D images that adds lower and upper limit types to the bounds handled by
 * AbstractThresholdPlugin. The edit panel and the argument parsing both default to LIMIT for the
 * minimum and NO_DATA for the maximum. Named values in the argument can override these defaults
 * before ImageThresholdProcessor.threshold is called.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.plugin.AbstractThresholdPlugin;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.fusion.image.processor.image.ImageThresholdProcessor;
import fr.ixsario.fusion.image.processor.image.ImageThresholdProcessor.LimitType;
import fr.ixsario.fusion.image.view.panel.ImageThresholdBoundsPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * <code>ImageThreshold</code> liste les informations de la zone d'intensité dans une image en noir et blanc.
 * 
 */
public class ImageThreshold extends AbstractThresholdPlugin {

    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.2D");
    }

    @Override
    public String getCommandName() {
        return "ImageThreshold";
    }

    @Override
    public IThresholdProcessor createProcessor() {
        return new ImageThresholdProcessor();
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new ImageThresholdBoundsPanel(applicationId, messageManager, LimitType.LIMIT,
                LimitType.NO_DATA);
    }

    /**
     * Each value goes through recoverParameter, and only results holding exactly a name and a
     * value are read. Names match without regard to case, and unknown names are ignored.
     */
    @Override
    protected void threshold(IThresholdProcessor processor, double min, double max,
            String[] values) {
        if (processor instanceof ImageThresholdProcessor) {
            LimitType minType = LimitType.LIMIT, maxType = LimitType.NO_DATA;
            if (values != null) {
                for (String val : values) {
                    String[] parameter = recoverParameter(val);
                    if ((parameter != null) && (parameter.length == 2)) {
                        String name = parameter[0], value = parameter[1];
                        if ("minType".equalsIgnoreCase(name)) {
                            // parseLimitType receives the current type as its second argument. If
                            // values yield ("MINTYPE", x) and then ("mintype", y), minType is
                            // finally parsed from y.
                            minType = LimitType.parseLimitType(value, minType);
                        } else if ("maxType".equalsIgnoreCase(name)) {
                            maxType = LimitType.parseLimitType(value, maxType);
                        }
                    }
                }
            }
            ((ImageThresholdProcessor) processor).threshold(min, max, minType, maxType);
        } else {
            // Processors of any other type get the parent behaviour with the raw values.
            super.threshold(processor, min, max, values);
        }
    }

}
