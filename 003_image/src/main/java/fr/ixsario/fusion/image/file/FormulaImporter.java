/*
 * Loads named X/Y transformation formulas from XML files into a map keyed by formula name, and
 * tells registered listeners when a load attempt ends. setFile turns the given path into a
 * directory, parses each ".xml" file in it through initTransformationsFromFile and, when no load
 * counts as successful, copies a bundled formulas.xml into place and parses that. Each formula
 * element needs a name attribute and value children with id X and Y; parameter children are
 * optional. Callers read the same map through getTransformationsList, which reflects every later
 * clear and reload.
 */
package fr.ixsario.fusion.image.file;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.fusion.image.listener.IFormulaImporterListener;
import fr.ixsario.fusion.image.view.component.Transformation;
import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Manage the xml file for all the formula used.
 */
public class FormulaImporter implements IFileTarget {

    /**
     * The filename filter accepts only names ending with this suffix, matched case-sensitively, so
     * "a.XML" is skipped.
     */
    public static String FORMULA_FILE_EXTENSION = ".xml";
    public static String FORMULA_FILE_NAME = "formulas.xml";
    /**
     * Classpath folder holding the default formulas.xml copied out when no usable formula file is
     * found.
     */
    public static String FORMULA_FILE_RESOURCES_LOCATION = "/fr/ixsario/fusion/image/formulas/";

    /**
     * Attribute and element names that initTransformationsFromFile looks up in each formula
     * element.
     */
    public static String FORMULA_ATTRIBUTE_NAME = "name";
    public static String FORMULA_ATTRIBUTE_ID = "id";
    public static String FORMULA_ATTRIBUTE_ID_X = "X";
    public static String FORMULA_ATTRIBUTE_ID_Y = "Y";
    public static String FORMULA_ATTRIBUTE_LABEL = "label";
    public static String FORMULA_ELEMENT_VALUE = "value";
    public static String FORMULA_ELEMENT_PARAMETER = "parameter";

    private final String applicationId;
    private final MessageManager messageManager;

    private final Collection<IFormulaImporterListener> listeners;
    private final FilenameFilter filenameFilter;

    /**
     * A later formula with the same name, in the same file or in another one, replaces the earlier
     * entry because put overwrites it.
     */
    private final Map<String, Transformation> transformationsList;
    /**
     * newInstance is called twice for each formula, so the X and Y expressions each get their own
     * parser object.
     */
    private final Class<? extends IExpressionParser> expressionParserClass;

    public FormulaImporter(final String applicationId, final MessageManager messageManager,
            final Class<? extends IExpressionParser> expressionParserClass) {
        super();
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.listeners = new ArrayList<>();
        this.filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                // The null check keeps the filter from failing on a null name; any other name
                // passes only if it ends with ".xml".
                return (name != null) && name.endsWith(FORMULA_FILE_EXTENSION);
            }
        };
        this.transformationsList = new HashMap<>();
        this.expressionParserClass = expressionParserClass;
    }

    public void addFormulaImporterListener(final IFormulaImporterListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Mediators are not used by this target, so adding or removing one has no effect.
     */
    public void addMediator(final Mediator<?> mediator) {
        // nothing to do
    }

    public void removeMediator(final Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void setFile(File newValue) {
        boolean fileFound = false;

        // A null or nonexistent path returns at once, without loading anything and without
        // notifying listeners.
        if ((newValue != null) && newValue.exists()) {
            if (!newValue.isDirectory()) {
                // A plain file is replaced by its parent directory so that every sibling formula
                // file is scanned, not only the chosen one.
                newValue = newValue.getAbsoluteFile().getParentFile();
            }

            // listFiles returns null when the directory cannot be read, which is handled below
            // like an empty listing.
            final File[] filesList = newValue.listFiles(this.filenameFilter);
            if ((filesList != null) && (filesList.length > 0)) {
                // The map is cleared only when candidate files exist; otherwise the default file
                // is parsed on top of the current entries.
                this.transformationsList.clear();

                for (final File xmlFile : filesList) {
                    try {
                        initTransformationsFromFile(xmlFile);
                        // fileFound is overwritten for each file, so after the loop it reflects
                        // only the last file listed, and the default is loaded if that file fails.
                        fileFound = true;
                    } catch (final Exception e) {
                        fileFound = false;
                    }
                }
            }
            // add default file if no xml formula file found
            if (!fileFound) {
                // Builds the target folder path: a path ending in "." loses that dot, so "/data/."
                // gives "/data/formulas.xml", while "/data/formulas" gains a separator and gives
                // "/data/formulas/formulas.xml".
                String path = newValue.getAbsolutePath();
                final int lastIndexOfPoint = path.lastIndexOf(".");
                if (lastIndexOfPoint == (path.length() - 1)) {
                    path = path.substring(0, lastIndexOfPoint);
                } else {
                    path = path + File.separator;
                }
                final File newFile = new File(path + FormulaImporter.FORMULA_FILE_NAME);

                // Copies the bundled default file to the computed location before it is parsed.
                FileUtils.duplicateFile(this.getClass().getResourceAsStream(
                        FormulaImporter.FORMULA_FILE_RESOURCES_LOCATION + FormulaImporter.FORMULA_FILE_NAME), newFile,
                        false);

                try {
                    // Any failure in parsing the default file is ignored and listeners are still
                    // notified.
                    initTransformationsFromFile(newFile);
                } catch (final Exception e) {
                    // nothing to do
                }
            }

            // Runs after every load attempt on an existing path, whether or not any formula was
            // loaded.
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (final IFormulaImporterListener listener : listeners) {
            listener.fileChanged();
        }
    }

    private void initTransformationsFromFile(final File formulaFile) throws Exception {
        final SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setExpandEntities(false);
        String formulaName = null;
        String formulaXExpression = null;
        String formulaYExpression = null;
        String formulaXExpressionLabel = null;
        String formulaYExpressionLabel = null;
        String[] formulaParameters = null;

        // A missing or malformed file makes build throw, and the exception reaches setFile.
        final Document document = builder.build(formulaFile);
        final Element root = document.getRootElement();
        if ((root != null) && (root.getChildren() != null) && (root.getChildren().size() > 0)) {
            for (final Object child : root.getChildren()) {
                // Reset for each formula element so that values read for one formula never carry
                // over to the next.
                formulaName = null;
                formulaXExpression = null;
                formulaYExpression = null;
                formulaXExpressionLabel = null;
                formulaYExpressionLabel = null;
                formulaParameters = null;
                final Element formulaElement = (Element) child;
                if (formulaElement != null) {
                    // get formula name
                    if (formulaElement.hasAttributes()) {
                        final Attribute formulaNameAttribute = formulaElement
                                .getAttribute(FormulaImporter.FORMULA_ATTRIBUTE_NAME);
                        if (formulaNameAttribute != null) {
                            formulaName = formulaNameAttribute.getValue();
                        }
                    }

                    // get X and Y expressions
                    if ((formulaElement.getChildren(FormulaImporter.FORMULA_ELEMENT_VALUE) != null)
                            && (formulaElement.getChildren(FormulaImporter.FORMULA_ELEMENT_VALUE).size() > 0)) {
                        for (final Object valueChild : formulaElement
                                .getChildren(FormulaImporter.FORMULA_ELEMENT_VALUE)) {
                            final Element formulaValueElement = (Element) valueChild;
                            // Values are read only when the enclosing formula element has
                            // attributes, not the value element itself.
                            if ((formulaValueElement != null) && formulaElement.hasAttributes()) {

                                final String formulaIdAttributeValue = formulaValueElement
                                        .getAttributeValue(FormulaImporter.FORMULA_ATTRIBUTE_ID);
                                // Only ids "X" and "Y" are used and other ids are ignored; if an
                                // id repeats, the last value element wins, and getValue returns
                                // its text content.
                                if (FormulaImporter.FORMULA_ATTRIBUTE_ID_X.equals(formulaIdAttributeValue)) {
                                    formulaXExpression = formulaValueElement.getValue();
                                    formulaXExpressionLabel = formulaValueElement
                                            .getAttributeValue(FormulaImporter.FORMULA_ATTRIBUTE_LABEL);
                                } else if (FormulaImporter.FORMULA_ATTRIBUTE_ID_Y.equals(formulaIdAttributeValue)) {
                                    formulaYExpression = formulaValueElement.getValue();
                                    formulaYExpressionLabel = formulaValueElement
                                            .getAttributeValue(FormulaImporter.FORMULA_ATTRIBUTE_LABEL);
                                }
                            }
                        }
                    }

                    // get parameters
                    if ((formulaElement.getChildren(FormulaImporter.FORMULA_ELEMENT_PARAMETER) != null)
                            && (formulaElement.getChildren(FormulaImporter.FORMULA_ELEMENT_PARAMETER).size() > 0)) {

                        // The array has one slot per parameter child, kept in document order.
                        formulaParameters = new String[formulaElement
                                .getChildren(FormulaImporter.FORMULA_ELEMENT_PARAMETER).size()];

                        int parameterIndex = 0;
                        for (final Object parameterChild : formulaElement
                                .getChildren(FormulaImporter.FORMULA_ELEMENT_PARAMETER)) {
                            final Element formulaParameterElement = (Element) parameterChild;
                            if ((formulaParameterElement != null) && (formulaParameterElement.getValue() != null)) {
                                formulaParameters[parameterIndex] = formulaParameterElement.getValue();
                            }
                            // The index moves on for every child, even one that is skipped, so
                            // each slot matches its element's position.
                            parameterIndex++;
                        }
                    }
                }
                // A formula lacking a name, X or Y aborts the rest of the file, while formulas
                // already stored from that file stay in the map.
                if ((formulaName != null) && (formulaXExpression != null) && (formulaYExpression != null)) {
                    this.transformationsList.put(formulaName,
                            new Transformation(this.applicationId, this.messageManager, formulaName, formulaXExpression,
                                    formulaYExpression, formulaXExpressionLabel, formulaYExpressionLabel,
                                    this.expressionParserClass.newInstance(), this.expressionParserClass.newInstance(),
                                    formulaParameters));
                } else {
                    throw new Exception();
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so later setFile calls change what the caller holds.
     */
    public Map<String, Transformation> getTransformationsList() {
        return this.transformationsList;
    }

}
