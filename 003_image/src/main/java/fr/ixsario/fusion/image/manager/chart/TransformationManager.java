package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.fusion.image.file.FormulaImporter;
import fr.ixsario.fusion.image.listener.IFormulaImporterListener;
import fr.ixsario.fusion.image.view.component.Transformation;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the transformation formulas read by a {@link FormulaImporter}, and applies them to chart
 * data.
 */
public class TransformationManager {

    protected final String applicationId;
    protected final MessageManager messageManager;
    protected final FormulaImporter formulaImporter;

    public TransformationManager(String applicationId, MessageManager messageManager,
            FormulaImporter formulaImporter) {
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.formulaImporter = formulaImporter;
    }

    /**
     * The listener is told each time the formula file changes.
     */
    public void addFormulaImporterListener(IFormulaImporterListener listener) {
        if (formulaImporter != null) {
            formulaImporter.addFormulaImporterListener(listener);
        }
    }

    /**
     * @return The known transformations, in no particular order.
     */
    public Collection<Transformation> getAvailableTransformations() {
        Collection<Transformation> result = new ArrayList<Transformation>();
        Map<String, Transformation> transformations = formulaImporter == null ? null
                : formulaImporter.getTransformationsList();
        if (transformations != null) {
            result.addAll(transformations.values());
        }
        return result;
    }

    /**
     * @param name A transformation name.
     * @return The transformation of that name, or <code>null</code>.
     */
    public Transformation getTransformation(String name) {
        Map<String, Transformation> transformations = formulaImporter == null ? null
                : formulaImporter.getTransformationsList();
        return (name == null) || (transformations == null) ? null : transformations.get(name);
    }

    /**
     * Applies a transformation to chart data: each <code>double[][]</code> ({x, y[, y errors]}) or
     * <code>double[]</code> value is transformed, other values are kept as they are.
     * 
     * @param fitDataManager The manager that knows the curves (may be <code>null</code>).
     * @param transformation The transformation (<code>null</code>: data copied as is).
     * @param data The data, by curve id.
     * @return A new map with the transformed data.
     */
    public Map<String, Object> getTransformedData(IFitDataManager fitDataManager, Transformation transformation,
            Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                Object transformed = value;
                if (transformation != null) {
                    if (value instanceof double[][]) {
                        transformed = transformation.tranformData((double[][]) value);
                    } else if (value instanceof double[]) {
                        transformed = transformation.tranformData((double[]) value);
                    }
                }
                if (transformed != null) {
                    result.put(entry.getKey(), transformed);
                }
            }
        }
        return result;
    }

}
