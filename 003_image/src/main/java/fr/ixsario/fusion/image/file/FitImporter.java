/*
 * Reads custom fit definitions from XML files and turns each valid one into a CustomRunnableFit
 * kept in one shared list. setFile works on a folder, taking the parent when handed a file. It
 * parses every file in that folder ending in .xml, and calls fileChanged on each listener when any
 * fit was built. Within a file, the function, gradient, parameter and result children of each fit
 * element are gathered into maps. CustomFitFormatter then inlines named sub-expressions and checks
 * that each parameter has a matching gradient. getFitList hands out that live list, which the next
 * setFile that finds XML files clears and refills.
 */
package fr.ixsario.fusion.image.file;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.fusion.image.listener.IFormulaImporterListener;
import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.runnable.CustomRunnableFit;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A class which reads the xml files in which the custom fits are stored and
 * transforms them into a {@link CustomRunnableFit} list. The name of each fit is
 * defined by the name attribute of the xml element.
 */
public class FitImporter implements IFileTarget {

    /* User Fit xml files constants */
    public static String FORMULA_FILE_EXTENSION = ".xml";
    public static String FORMULA_FILE_NAME = "customFits.xml";
    public static String FORMULA_FILE_RESOURCES_LOCATION = "/fr/ixsario/fusion/image/userfit/";

    public static String ATTRIBUTE_NAME = "name";
    public static String FUNCTION_ELEMENT_NAME = "function";
    public static String GRADIENT_ELEMENT_NAME = "gradient";
    public static String FIT_ELEMENT_NAME = "fit";
    public static String PARAMETER_ELEMENT_NAME = "parameter";
    public static String RESULT_ELEMENT_NAME = "result";

    public static String MAIN_FIT_FUNCTION_NAME = "main";
    /**
     * Parameter "a" requires a gradient element named "G_a"; without it the fit is rejected.
     */
    public static String GRADIENT_EXPECTED_PREFIX = "G_";
    /**
     * Any additional-result expression containing this text, such as "2*X" or "MAX(p)", makes the
     * formatter drop all result expressions of that fit.
     */
    public static String EVALUATOR_VAR_NAME = "X";

    protected final Class<? extends IExpressionParser> expressionParserClass;
    protected final String applicationId;
    protected final MessageManager messageManager;

    private final Collection<IFormulaImporterListener> listeners;
    private final FilenameFilter filenameFilter;
    /**
     * Fits from every file read in one setFile call accumulate here; the list is emptied only when
     * the folder holds at least one matching file.
     */
    private final Collection<CustomRunnableFit> runnableFitList;

    protected File lastParsedFile;

    public FitImporter(String applicationId, MessageManager messageManager,
            Class<? extends IExpressionParser> expressionParserClass) {
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        listeners = new ArrayList<IFormulaImporterListener>();
        // Matching is a case-sensitive suffix test, so "fits.XML" is skipped.
        filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name != null) && (name.endsWith(FORMULA_FILE_EXTENSION));
            }
        };
        runnableFitList = new ArrayList<>();
        this.expressionParserClass = expressionParserClass;
    }

    /**
     * Adds a listener to this importer, so that when something happens, it is
     * told to the listeners.
     * 
     * @param listener The listener to add.
     */
    public void addFormulaImporterListener(IFormulaImporterListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void setFile(File file) {
        boolean doNotify = false;
        if ((file != null) && (file.exists())) {
            if (!file.isDirectory()) {
                // A regular file stands for its folder, so every sibling XML file is read, not
                // just the one given.
                file = file.getAbsoluteFile().getParentFile();
            }
            File[] filesList = file.listFiles(filenameFilter);
            // A folder with no matching file, or one that listFiles cannot read, keeps the
            // previous fits and notifies nobody.
            if ((filesList != null) && (filesList.length > 0)) {
                runnableFitList.clear();
                for (File xmlFile : filesList) {
                    try {
                        // The OR keeps notification on once any file has produced a fit; files are
                        // read in the order listFiles returns, which the platform does not define.
                        doNotify |= initCustomFitsFromFile(xmlFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure in one file does not stop the others; notification still
                        // follows if fits from earlier files, or earlier fit elements in this
                        // file, are already in the list.
                        doNotify |= !runnableFitList.isEmpty();
                    }
                }
            }
            if (doNotify) {
                notifyListeners();
            }
        }
    }

    /**
     * Listeners are told in the order they were added.
     */
    private void notifyListeners() {
        for (IFormulaImporterListener listener : listeners) {
            listener.fileChanged();
        }
    }

    /**
     * Creates custom fits from the given file. Returns <code>true</code> if at least one fit is retrieved, and
     * <code>false</code> otherwise.
     * 
     * @param fitFile The file to read.
     * @return A {@link Boolean}.
     */
    private boolean initCustomFitsFromFile(File fitFile) {
        // At least one result retrieved ?
        boolean fitFound = false;
        // The xml parser
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities nor external DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The root of the fits tree
        Element root;
        String fitTitle = null;
        String fitFunctionMainExpression = null;
        // These collections are reused for each fit element and cleared after it, so the fits of
        // one file never share entries.
        Map<String, String> fitGradientsByName = new HashMap<>();
        Map<String, String> fitFunctionsByName = new HashMap<>();
        LinkedHashMap<String, String> fitAdditionalResultsByName = new LinkedHashMap<>();
        List<String> fitParameters = new ArrayList<>();
        Document document;
        try {
            // A file that cannot be read or parsed has its stack trace printed to standard error
            // and yields false, leaving the other files unaffected.
            document = builder.build(fitFile);
        } catch (JDOMException e) {
            document = null;
            e.printStackTrace();
        } catch (IOException e) {
            document = null;
            e.printStackTrace();
        }
        root = (document == null) ? null : document.getRootElement();
        // A root with no children yields false; only direct children named fit are considered, and
        // others are skipped.
        if ((root != null) && (root.getChildren() != null) && (root.getChildren().size() > 0)) {
            // for each fit child, we read its functions, gradients, parameters and results
            for (Element fitElement : root.getChildren()) {
                if ((fitElement != null) && (fitElement.getName() != null)) {
                    if (fitElement.getName().equals(FIT_ELEMENT_NAME)) {
                        // The fit's title comes from its name attribute and is null when that
                        // attribute is missing.
                        fitTitle = fitElement.getAttributeValue("name");
                        for (Element children : fitElement.getChildren()) {
                            if ((children != null) && (children.getName() != null)) {
                                String childTitle = children.getName();
                                if (childTitle.equals(FUNCTION_ELEMENT_NAME)) {
                                    String name = children.getAttributeValue("name");
                                    // The first unnamed function becomes "main"; a second unnamed
                                    // one goes under a null key, and a later function explicitly
                                    // named main replaces the first.
                                    if ((name == null) && (!fitFunctionsByName.containsKey(MAIN_FIT_FUNCTION_NAME))) {
                                        name = MAIN_FIT_FUNCTION_NAME;
                                    }
                                    fitFunctionsByName.put(name, children.getValue());
                                } else if (childTitle.equals(GRADIENT_ELEMENT_NAME)) {
                                    // In case of gradient part
                                    fitGradientsByName.put(children.getAttributeValue("name"),
                                            children.getValue());
                                } else if (childTitle.equals(PARAMETER_ELEMENT_NAME)) {
                                    // In case of parameter part
                                    String param = children.getAttributeValue("name");
                                    // The parameter name comes from the name attribute, falling
                                    // back to the element text; when both are empty the parameter
                                    // is ignored. Duplicates are kept.
                                    if ((param == null) || (param.isEmpty())) {
                                        param = children.getText();
                                        if ((param != null) && (!param.isEmpty())) {
                                            fitParameters.add(param);
                                        }
                                    } else {
                                        fitParameters.add(param);
                                    }
                                } else if (childTitle.equals(RESULT_ELEMENT_NAME)) {
                                    // In case of result part
                                    String resultKey = children.getAttributeValue("name");
                                    // A result needs both a non-empty name and non-empty text. A
                                    // repeated name overwrites the value but keeps its first
                                    // position in the LinkedHashMap.
                                    if ((resultKey != null) && (!resultKey.isEmpty())) {
                                        String resultValue = children.getText();
                                        if ((resultValue != null) && (!resultValue.isEmpty())) {
                                            fitAdditionalResultsByName.put(resultKey, resultValue);
                                        }
                                    }
                                }
                            }
                        }
                        // There should be gradients for each parameter
                        CustomFitFormatter customFit = new CustomFitFormatter(fitFunctionsByName, fitGradientsByName,
                                fitParameters.toArray(new String[fitParameters.size()]), fitAdditionalResultsByName);
                        // The formatter reads the live maps and a copy of the parameter list; only
                        // a valid fit is built, and invalid ones are dropped without a log entry.
                        if (customFit.formatAndCheckValidity()) {
                            // The raw, un-inlined main expression is passed alongside the
                            // formatted one. Without a "main" key, the first value in HashMap
                            // order is taken; validity guarantees the map is non-empty here.
                            if (fitFunctionsByName.containsKey(MAIN_FIT_FUNCTION_NAME)) {
                                fitFunctionMainExpression = fitFunctionsByName.get(MAIN_FIT_FUNCTION_NAME);
                            } else {
                                fitFunctionMainExpression = fitFunctionsByName.values()
                                        .toArray(new String[fitFunctionsByName.values().size()])[0];
                            }
                            try {
                                // Result names come from keySet and their expressions from
                                // values() of the same LinkedHashMap, so both arrays line up in
                                // document order.
                                runnableFitList.add(
                                        new CustomRunnableFit(fitTitle, customFit.getFormattedFitExpression(),
                                                fitFunctionMainExpression,
                                                customFit.getFormattedGradientExpressions(),
                                                customFit.getFitParameters(),
                                                fitAdditionalResultsByName.keySet().toArray(
                                                        new String[fitAdditionalResultsByName.values().size()]),
                                                customFit.getFormattedResultsExpressions(), expressionParserClass));
                                // Set only after the constructor succeeds, so a rejected fit never
                                // counts toward notification.
                                fitFound = true;
                            } catch (Exception e) {
                                // A fit whose runnable cannot be built is logged with the file
                                // path, and the remaining fit elements are still processed.
                                Logger.getLogger(applicationId).log(Level.SEVERE,
                                        String.format(messageManager.getMessage("ImPro.Fit.Error.File.Init"),
                                                fitFile.getAbsolutePath()),
                                        e);
                            }
                        }
                        // Clear lists for the next element
                        fitGradientsByName.clear();
                        // Every argument passed to CustomRunnableFit is a string or an array, so
                        // clearing the reused maps here does not touch the fit just built; it
                        // stops entries leaking into the next fit element.
                        fitFunctionsByName.clear();
                        fitAdditionalResultsByName.clear();
                        fitParameters.clear();
                    }
                }
            }
        }
        return fitFound;
    }

    /**
     * Returns the live list itself, which later setFile calls clear and refill.
     */
    public Collection<CustomRunnableFit> getFitList() {
        return runnableFitList;
    }

    /**
     * A fit formatting processor, which contains all the required information to get the
     * fit expression and the fit gradient expressions of a {@link CustomRunnableFit},
     * and which checks if this information is effectively available (factorized code)
     */
    protected class CustomFitFormatter {

        protected final String[] fitParameters;
        /**
         * These reference the importer's collections, which are cleared after each fit element, so
         * a formatter is meaningful only until then.
         */
        protected final Map<String, String> fitGradientsByName;
        protected final Map<String, String> fitFunctionsByName;
        protected final LinkedHashMap<String, String> fitAdditionalResultsByName;

        private String formattedFitExpression;
        private String[] formattedGradientExpressions;
        private String[] formattedResultsExpressions;

        public CustomFitFormatter(Map<String, String> fitFunctionsByName, Map<String, String> fitGradientsByName,
                String[] fitParameters, LinkedHashMap<String, String> fitAdditionalResults) {
            super();
            this.fitFunctionsByName = fitFunctionsByName;
            this.fitGradientsByName = fitGradientsByName;
            this.fitParameters = fitParameters;
            this.fitAdditionalResultsByName = fitAdditionalResults;
        }

        /**
         * With parameters and gradients present, each parameter needs its G_ gradient, and
         * formatting must give a non-empty fit expression and a gradient array. With no
         * parameters, only the fit expression is required. A null parameter array, or a null
         * gradient map with parameters, leaves validity true without formatting, so the formatted
         * getters return null.
         */
        public boolean formatAndCheckValidity() {
            boolean validity = true;
            if ((fitParameters != null) && (fitParameters.length > 0) && (fitGradientsByName != null)) {
                // There should be gradients for each parameter
                for (String param : fitParameters) {
                    // For parameter "sigma" the lookup key is "G_sigma"; the first missing one
                    // ends the check.
                    if (!fitGradientsByName
                            .containsKey(new StringBuilder(GRADIENT_EXPECTED_PREFIX.length() + param.length())
                                    .append(GRADIENT_EXPECTED_PREFIX).append(param).toString())) {
                        validity = false;
                        break;
                    }
                }
                if (validity) {
                    format();
                    // A null results array, caused by an "X" in a result, does not affect
                    // validity.
                    if ((formattedFitExpression == null) || (formattedFitExpression.isEmpty())
                            || (formattedGradientExpressions == null)) {
                        validity = false;
                    }
                }
            } else if ((fitParameters != null) && (fitParameters.length == 0)) {
                format();
                if ((formattedFitExpression == null) || (formattedFitExpression.isEmpty())) {
                    validity = false;
                }
            }
            return validity;
        }

        private void format() {
            formattedFitExpression = formatFitExpression(fitFunctionsByName, fitParameters);
            formattedGradientExpressions = formatGradients(fitGradientsByName, fitParameters);
            // Result expressions are taken in the LinkedHashMap's order, matching the result names
            // used by the caller.
            formattedResultsExpressions = formatAdditionalResults(
                    fitAdditionalResultsByName == null ? null : fitAdditionalResultsByName.values(), fitParameters);
        }

        /**
         * Replaces each gradient name found inside a gradient expression with that gradient in
         * parentheses. For example, G_b = "G_a+1" with G_a = "2*X" gives "(2*X)+1". The output
         * follows the parameter order.
         */
        protected String[] formatGradients(Map<String, String> gradientMapByName, String[] parameters) {
            String[] formatted = null;
            if (gradientMapByName != null) {
                // Names are snapshotted first; lookups then follow parameter order, so
                // formatted[i] is the gradient of parameters[i].
                String[] names = gradientMapByName.keySet().toArray(new String[gradientMapByName.keySet().size()]);
                formatted = new String[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    formatted[i] = gradientMapByName.get(GRADIENT_EXPECTED_PREFIX + parameters[i]);
                }
                String linkedExpression, replacement;
                for (int i = 0; i < formatted.length; i++) {
                    for (String name : names) {
                        // Matching is by plain substring, and each name is applied once in key-set
                        // order, so a name introduced by an earlier replacement is expanded only
                        // if its own turn comes later.
                        if (formatted[i].contains(name)) {
                            linkedExpression = gradientMapByName.get(name).trim();
                            replacement = new StringBuilder(linkedExpression.length() + 2).append('(')
                                    .append(linkedExpression).append(')').toString().trim();
                            formatted[i] = formatted[i].replace(name, replacement);
                        }
                    }
                }
            }
            return formatted;
        }

        protected String formatFitExpression(Map<String, String> functionMapByName, String[] parameters) {
            String formatted = null;
            if ((functionMapByName != null) && (!functionMapByName.isEmpty())) {
                String[] names = functionMapByName.keySet().toArray(new String[functionMapByName.keySet().size()]);
                // A single function is used as is, whatever its name. With several, "main" is the
                // base and each other name found in it is wrapped and inlined; for main "f1*2" and
                // f1 "X+1" the result is "(X+1)*2".
                if (names.length == 1) {
                    formatted = functionMapByName.get(names[0]);
                } else {
                    formatted = functionMapByName.get(MAIN_FIT_FUNCTION_NAME);
                    // Several functions but no "main" leave the result null, which makes the fit
                    // invalid.
                    if (formatted != null) {
                        String linkedExpression;
                        StringBuilder sb;
                        for (String name : names) {
                            // The null check skips the entry left by a second unnamed function.
                            if ((name != null) && formatted.contains(name)) {
                                linkedExpression = functionMapByName.get(name);
                                sb = new StringBuilder(linkedExpression.length() + 2);
                                sb.append('(').append(linkedExpression).append(')');
                                formatted = formatted.replace(name, sb.toString());
                            }
                        }
                    }
                }
            }
            return formatted;
        }

        protected String[] formatAdditionalResults(Collection<String> toFormat, String[] parameters) {
            String[] formatted = null;
            boolean invalidExpression = false;
            if (toFormat != null) {
                formatted = toFormat.toArray(new String[toFormat.size()]);
                for (int i = 0; i < formatted.length; i++) {
                    // Any one expression containing "X" makes the whole array null; an empty
                    // collection gives an empty array.
                    if (formatted[i].contains(EVALUATOR_VAR_NAME)) {
                        invalidExpression = true;
                        break;
                    }
                }
            }
            return invalidExpression ? null : formatted;
        }

        public String getFormattedFitExpression() {
            return formattedFitExpression;
        }

        public String[] getFormattedGradientExpressions() {
            return formattedGradientExpressions;
        }

        public String[] getFitParameters() {
            return fitParameters;
        }

        public String[] getFormattedResultsExpressions() {
            return formattedResultsExpressions;
        }
    }

}
