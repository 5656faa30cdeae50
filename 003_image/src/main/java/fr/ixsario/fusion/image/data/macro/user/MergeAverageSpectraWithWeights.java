package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Macro that merges spectra on the Q scale only. Low-Q spectra are cut at QMax, high-Q spectra at
 * QMin, and extra spectra between both bounds; all of them are then passed together to
 * averageSpectraToMerge. It also fills empty bounds from the inputs and sorts selected tree nodes
 * into min, max and other groups.
 */
public class MergeAverageSpectraWithWeights extends AMergeSpectra implements IValidScaleMacro {

    // Parametre de type MacroInteractableList<DoubleSpectrumMacroElement> contenant la liste
    // des spectres a fusionner a gauche de la sonde (Q inferieur)
    protected static final String INPUT_LOW_NAME = "LowCurve";
    protected static final String INPUT_LOW_SHORT_NAME = "L";
    protected static final String INPUT_LOW_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Input.LowLeft";
    // Parametre de type MacroInteractableList<DoubleSpectrumMacroElement> contenant la liste
    // des spectres a fusionner a droite de la sonde (Q superieur)
    protected static final String INPUT_HIGH_NAME = "HighCurve";
    protected static final String INPUT_HIGH_SHORT_NAME = "H";
    protected static final String INPUT_HIGH_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Input.HighRight";
    // Parametre de type MacroInteractableList<DoubleSpectrumMacroElement> contenant la liste
    // des spectres supplementaires a fusionner pour la partie intermediaire (entre Q inferieur et Q superieur)
    protected static final String INPUT_MERGE_NAME = "MergeCurve";
    protected static final String INPUT_MERGE_SHORT_NAME = "M";
    protected static final String INPUT_MERGE_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Input.Merge";

    // Resultat de type MacroInteractableList<DoubleSpectrumMacroElement> contenant la liste
    // des spectres fusionnes
    protected static final String MERGED_SHORT_NAME = "MG";
    protected static final String MERGED_NAME = "Merged";

    // Parametre de type MacroInteractableSingle<DoubleScalarMacroElement> qui represente la
    // valeur minimale d'echelle (d'espace reciproque) pour laquelle on fusionne les spectres qui se trouvent a
    // droite de la sonde
    protected static final String MIN_SHORT_NAME = "QMin: ";
    protected static final String MIN_NAME = "Q Min: ";
    protected static final String INPUT_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Min";
    protected static final String INPUT_MIN_DESCRIPTION_IGNORABLE = "ImPro.Image.Macro.Parameter.Description.Ignorable";

    // Parametre de type MacroInteractableSingle<DoubleScalarMacroElement> qui represente la
    // valeur maximale d'echelle (d'espace reciproque) pour laquelle on fusionne les spectres qui se trouvent a
    // gauche de la sonde
    protected static final String MAX_SHORT_NAME = "QMax: ";
    protected static final String MAX_NAME = "Q Max: ";
    protected static final String INPUT_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Max";
    protected static final String INPUT_MAX_DESCRIPTION_IGNORABLE = "ImPro.Image.Macro.Parameter.Description.Ignorable";

    // initialisation de la description du resultat de la fonction de fusion
    protected final static String OUPUT_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Output";
    protected final static String DEFAULT_MERGE_NAME = "(Global)Merged";

    protected final static String FACTOR_FORMAT = "%.3f";
    protected final static String MINMAX_FORMAT = "%s";
    private final static String NAME = "MergeOnQ";

    // Cles des trois sous-conteneurs pour l'affichage des noeuds selectionnes (min, max et autres) pour la macro
    // de fusion de spectres sur Q
    protected static final int KEY_MIN = 0;
    protected static final int KEY_MAX = 1;
    protected static final int KEY_MERGE = 2;

    /**
     * Running extremes for getNodesFromSelection. null means no node has been measured yet in the
     * current call.
     */
    private Double maxValueRef;
    private Double minValueRef;

    /**
     * These collections are handed out in the map from getNodesFromSelection. listMin and listMax
     * never hold more than one node.
     */
    private final Collection<TreeNode> listMin = new ArrayList<TreeNode>();
    private final Collection<TreeNode> listMax = new ArrayList<TreeNode>();
    private final Collection<TreeNode> listOthers = new ArrayList<TreeNode>();

    /**
     * Creation du constructeur
     * 
     * @param applicationId
     * @param messageManager
     * @param userMacrosManager
     * @param defaultScaleName
     * @param withChartBounds
     * @param hiddenParameter
     */
    public MergeAverageSpectraWithWeights(final String applicationId, final MessageManager messageManager,
            final UserMacrosManager userMacrosManager, final String defaultScaleName,
            final boolean withChartBounds, final boolean hiddenParameter) {
        super(applicationId, messageManager, userMacrosManager, defaultScaleName, true, true, withChartBounds,
                hiddenParameter);
    }

    /**
     * Appel la methode super et initialise ensuite les differents parametres de la macro
     * (!!!!!!!!!!!!!!!!!!!!!! l'ordre de declaration des differents parametres est TRES important, ils doivent etre
     * bien orde pour pour apparaitre dans le bon ordre graphiquement)
     */
    @Override
    protected void initParameters() throws MacroCompatibilityException {
        final boolean[] boolParameters = { true, true };
        // On cache les parametres "Scale", "Min" et "Max" de l'affichage graphique car ce ne sont pas des
        // parametres configurable par l'utilisateur
        final int[] indexesParametersToHide = { 0, 1, 2 };
        initializeParameters(boolParameters, null, indexesParametersToHide);

        // Creation d'un parametre de type MacroInteractableList<DoubleSpectrumMacroElement>
        // Mettre dans un "StringBuilder" le messgae de description que s'affichera dans la vue graphique pour
        // decrire le parametre
        final StringBuilder imputLowQDescription = new StringBuilder();
        imputLowQDescription
                .append(messageManager.getMessage(MergeAverageSpectraWithWeights.INPUT_LOW_DESCRIPTION));

        // Creation d'un MacroInteractableList nomme "spectraLowLeftToMerge" contenant une liste de type
        // <DoubleSpectrumMacroElement> pour y stocker les differents spectres qu'on
        // souhaite fusionner (cote gauche de la sonde -> vers les plus petit valeur de Q)
        final MacroInteractableList<DoubleSpectrumMacroElement> spectraLowLeftToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                imputLowQDescription.toString(), MergeAverageSpectraWithWeights.INPUT_LOW_SHORT_NAME,
                MergeAverageSpectraWithWeights.INPUT_LOW_NAME, MacroElementType.SPECTRUM_FLOAT);
        // C'est un list de spectre de reel double!!,
        spectraLowLeftToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        // on refait la meme chose pour la partie haute de la courbe (vers les plus grandes valeurs de Q)
        final StringBuilder imputHighQDescription = new StringBuilder();
        imputHighQDescription
                .append(messageManager.getMessage(MergeAverageSpectraWithWeights.INPUT_HIGH_DESCRIPTION));
        final MacroInteractableList<DoubleSpectrumMacroElement> spectraHighRightToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                imputHighQDescription.toString(), MergeAverageSpectraWithWeights.INPUT_HIGH_SHORT_NAME,
                MergeAverageSpectraWithWeights.INPUT_HIGH_NAME,
                // C'est un spectre de reels.
                MacroElementType.SPECTRUM_FLOAT);
        spectraHighRightToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        // on refait la meme chose pour la partie intermediaire de la courbe (entre les plus petit valeurs
        // de Q et les plus haute valeurs de Q)
        final StringBuilder imputOtherQDescription = new StringBuilder();
        imputOtherQDescription
                .append(messageManager.getMessage(MergeAverageSpectraWithWeights.INPUT_MERGE_DESCRIPTION));
        final MacroInteractableList<DoubleSpectrumMacroElement> spectraOtherToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                imputOtherQDescription.toString(), MergeAverageSpectraWithWeights.INPUT_MERGE_SHORT_NAME,
                MergeAverageSpectraWithWeights.INPUT_MERGE_NAME,
                // C'est un spectre de reels.
                MacroElementType.SPECTRUM_FLOAT);
        spectraOtherToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        // On cree un parametre qui va servir de delimiteur entre les spectres qui se trouvent a droite de
        // la sonde et les spectres qui se trouvent a gauche
        // Mettre dans un buffer le message de description du parametre "QMin:"
        final StringBuilder imputMinDescription = new StringBuilder();
        imputMinDescription.append(messageManager.getMessage(MergeAverageSpectraWithWeights.INPUT_MIN_DESCRIPTION))
                .append(" ")
                // Ajout d'un message supplementaire pour signifie qu'il est ignorable
                .append(messageManager
                        .getMessage(MergeAverageSpectraWithWeights.INPUT_MIN_DESCRIPTION_IGNORABLE));
        // on creer le parametre de type MacroInteractableSingle<> pour la borne min pour la delimitation en Q des
        // zones de fusion (partie basse de Q)
        final MacroInteractableSingle<DoubleScalarMacroElement> minParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                imputMinDescription.toString(), MergeAverageSpectraWithWeights.MIN_SHORT_NAME,
                MergeAverageSpectraWithWeights.MIN_NAME, MacroElementType.SCALAR_FLOAT);

        final StringBuilder imputMaxDescription = new StringBuilder();
        imputMaxDescription.append(messageManager.getMessage(MergeAverageSpectraWithWeights.INPUT_MAX_DESCRIPTION))
                .append(" ")
                // Ajout d'un message supplementaire pour signifie qu'il est ignorable
                .append(messageManager
                        .getMessage(MergeAverageSpectraWithWeights.INPUT_MAX_DESCRIPTION_IGNORABLE));
        final MacroInteractableSingle<DoubleScalarMacroElement> maxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                imputMaxDescription.toString(), MergeAverageSpectraWithWeights.MAX_SHORT_NAME,
                MergeAverageSpectraWithWeights.MAX_NAME, MacroElementType.SCALAR_FLOAT);

        // mettre les parametres dans un meme tableau ou on numerote a partir de zero
        parameters = new MacroInteractable[] { spectraLowLeftToMerge, spectraHighRightToMerge, spectraOtherToMerge,
                minParameter,
                maxParameter };
    }

    /**
     * Appel la methode super et initialise ensuite les differents resultats de la macro
     * (!!!!!!!!!!!!!!!!!!!!!! l'ordre de declaration des differents resultat est TRES important, ils doivent etre
     * bien orde pour pour apparaitre dans le bon ordre graphiquement)
     */
    @Override
    protected void initResults() throws MacroCompatibilityException {
        // c'est le meme principe qu'a la creation des parametres (meme BUT)
        // mettre une description dans un StringBuilder
        // on ne garde que 1 resultat de type MacroInteractableList<> ici
        // Mettre dans un buffer la description du resultat de la macro de fusion
        final StringBuilder outputDescription = new StringBuilder();
        outputDescription
                .append(messageManager.getMessage(MergeAverageSpectraWithWeights.OUPUT_DESCRIPTION));
        final MacroInteractableList<DoubleSpectrumMacroElement> joinedSpectra = new MacroInteractableList<DoubleSpectrumMacroElement>(
                outputDescription.toString(), MergeAverageSpectraWithWeights.MERGED_SHORT_NAME,
                MergeAverageSpectraWithWeights.MERGED_NAME,
                // C'est un spectre de reels.
                MacroElementType.SPECTRUM_FLOAT);
        joinedSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        results = new MacroInteractable[] { joinedSpectra };
    }

    @Override
    protected String buildMacroName() {
        return MergeAverageSpectraWithWeights.NAME;
    }

    /**
     * Gives the 4th element (index 3) of the parameter list
     */
    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        // The bounds are found by position: index 3 is QMin and index 4 is QMax in the array built
        // at the end of initParameters. run and updateParameters read the three spectrum lists at
        // indexes 0 to 2, so that order must stay as it is.
        return parameters[3];
    }

    /**
     * Gives the 5th element (index 4) of the parameter list
     */
    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        return parameters[4];
    }

    /**
     * Fonction majeurs pour la macro - cette methode sert a "declencher" la macro
     */
    @Override
    public void run() throws MacroCompatibilityException {
        // Checks run in this order: Q scale selected, then non-empty low and high lists, then the
        // Q cut. Each failure throws with its own message key. The middle list may be null or
        // empty.
        if (isValidScale()) {
            // step 1 : on recuper la ou les valeurs en entre de la macro via ses paramtres
            // ce sont les donnees que l'utilisateur devra selectionner puis valider en appuyant sur le bouton de
            // verification
            final MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumLowLeft = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[0];
            final List<DoubleSpectrumMacroElement> listSpectrumLowLeft = listMacroElementSpectrumLowLeft
                    .getValue();
            final MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumHighRight = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[1];
            final List<DoubleSpectrumMacroElement> listSpectrumHighRight = listMacroElementSpectrumHighRight
                    .getValue();
            final MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumOtherMerge = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[2];
            final List<DoubleSpectrumMacroElement> listSpectrumOtherMerge = listMacroElementSpectrumOtherMerge
                    .getValue();
            // step 2: on s'assure que la liste de spectre en entree n'est pas vide, sinon ca n'a pas de sens de
            // lancer la macro dessus !
            if (listSpectrumLowLeft != null && listSpectrumLowLeft.size() > 0 && listSpectrumHighRight != null
                    && listSpectrumHighRight.size() > 0) {
                // An unset bound becomes NaN. Its side is then not cut, and no merge input is
                // built from it.
                double qMinMerge;
                double qMaxMerge;
                final MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMinBoundParameter();
                if (minMacroInteractable != null && minMacroInteractable.getValue() != null
                        && minMacroInteractable.getValue().getValue() != null) {
                    qMinMerge = minMacroInteractable.getValue().getValue();

                } else {
                    qMinMerge = Double.NaN;
                }

                final MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMaxBoundParameter();
                if (maxMacroInteractable != null && maxMacroInteractable.getValue() != null
                        && maxMacroInteractable.getValue().getValue() != null) {
                    qMaxMerge = maxMacroInteractable.getValue().getValue();

                } else {
                    qMaxMerge = Double.NaN;
                }

                final MacroInteractableList<DoubleSpectrumMacroElement> parametersToMerge = this
                        .initNewParametersToMerge(listSpectrumLowLeft, listSpectrumHighRight, listSpectrumOtherMerge, qMinMerge,
                                qMaxMerge);

                if (parametersToMerge != null && parametersToMerge.getValue() != null) {
                    this.averageSpectraToMerge(parametersToMerge);
                } else {
                    // step 3: les spectres a fusionner n'ont pas pu etre construits a partir des bornes en Q
                    throw new MacroCompatibilityException(
                            messageManager.getMessage("ImPro.Image.Macro.User.Merge.Error.QError"));
                }
            } else {
                // step 3: les spectres en entree etaient vide. Log une errreur d'execution de la macro
                throw new MacroCompatibilityException(
                        messageManager.getMessage("ImPro.Image.Macro.User.Merge.Error.Spectrum"));
            }
        } else {
            // l'echelle selectionnee n'est pas valide
            throw new MacroCompatibilityException(
                    messageManager.getMessage("ImPro.Image.Macro.User.Merge.Error.Scale"));
        }

    }

    @Override
    protected String getNameExtension() {
        return MergeAverageSpectraWithWeights.MERGED_NAME;
    }

    @Override
    protected String getDefaultOperationName() {
        return MergeAverageSpectraWithWeights.DEFAULT_MERGE_NAME;
    }

    private MacroInteractableList<DoubleSpectrumMacroElement> initNewParametersToMerge(
            final List<DoubleSpectrumMacroElement> listSpectrumLowLeft,
            final List<DoubleSpectrumMacroElement> listSpectrumHighRight,
            final List<DoubleSpectrumMacroElement> listSpectrumOtherMerge,
            final double qMinMerge, final double qMaxMerge) throws MacroCompatibilityException {

        MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge = null;
        if (listSpectrumLowLeft != null && listSpectrumLowLeft.size() > 0 && listSpectrumHighRight != null
                && listSpectrumHighRight.size() > 0) {
            Collection<DoubleSpectrumMacroElement> newValuesLowLeft = null;
            Collection<DoubleSpectrumMacroElement> newValuesHighRight = null;
            Collection<DoubleSpectrumMacroElement> newValuesOtherMerge = null;

            // Holder for the cut spectra passed to averageSpectraToMerge. It is non-null whenever
            // both input lists are non-empty.
            spectraToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>("Spectra to average", "A",
                    "Input", MacroElementType.SPECTRUM_FLOAT);

            final ArrayList<DoubleSpectrumMacroElement> doubleSpectrumList = new ArrayList<DoubleSpectrumMacroElement>();
            // On cree une nouvelle liste de spectres partie LOW LEFT (Q inferieur) pour la fusion a partir d'un indice
            // donne par la borne QMax
            if (!Double.isNaN(qMaxMerge)) {
                // The low-Q side is cut with the upper bound, keeping its values up to the QMax
                // point.
                newValuesLowLeft = this.createNewListSpectrumLowCutToMaxIndex(listSpectrumLowLeft, qMaxMerge);
            }

            // On cree une nouvelle liste de spectres partie HIGH RIGHT (Q superieur) pour la fusion a partir d'un
            // indice donne par la borne QMin
            if (!Double.isNaN(qMinMerge)) {
                // The high-Q side is cut with the lower bound, keeping its values from the QMin
                // point onward.
                newValuesHighRight = this.createNewListSpectrumHighCutToMinIndex(listSpectrumHighRight, qMinMerge);
            }

            // Cree une nouvelle liste de spectres partie MIDDLE (Q intermediaire)
            if (!Double.isNaN(qMinMerge) && !Double.isNaN(qMaxMerge)) {
                // The middle spectra are cut only when both bounds are set.
                newValuesOtherMerge = this.createNewListSpectrumOtherBetweenMinAndMax(listSpectrumOtherMerge,
                        qMinMerge,
                        qMaxMerge);

            }

            // Both cut lists must be non-empty. A missing QMin or QMax (NaN) therefore leaves no
            // value set on spectraToMerge. The middle part is optional and is added only when it
            // produced spectra. The merged order is low, then high, then middle.
            if (newValuesLowLeft != null && newValuesLowLeft.size() > 0 && newValuesHighRight != null
                    && newValuesHighRight.size() > 0) {

                doubleSpectrumList.addAll(newValuesLowLeft);
                doubleSpectrumList.addAll(newValuesHighRight);
                if (newValuesOtherMerge != null) {
                    doubleSpectrumList.addAll(newValuesOtherMerge);
                }
                spectraToMerge.setValue(doubleSpectrumList);
            }
        }
        return spectraToMerge;

    }

    /**
     * Applique une "coupe" pour ne garder de chaque spectre que la partie qui se trouve "entre" la valeur min et la
     * valeur max de Q
     * 
     * @param spectra
     *            --> liste des spectres "brute" prealablement definit par l'utilisateur
     * @param minIndex
     *            --> Borne min definie en Q
     * @param maxIndex
     *            --> Borne max definie en Q
     * @return liste des nouveaux spectres ou une coupe a ete appliquee
     */
    private List<DoubleSpectrumMacroElement> createNewListSpectrumOtherBetweenMinAndMax(
            final List<DoubleSpectrumMacroElement> spectra, final double minIndex, final double maxIndex) {

        List<DoubleSpectrumMacroElement> newSpectra = null;
        DoubleSpectrumMacroElement lastEffective = null;
        DoubleSpectrumMacroElement lastError = null;
        final Map<String, DoubleSpectrumMacroElement> lastScales = new LinkedHashMap<>();

        // Both bounds must be non-negative and min must be strictly below max; otherwise null is
        // returned, the same as when no group yields a cut. Despite their names, minIndex and
        // maxIndex are Q values, not array indexes.
        if (spectra != null && spectra.size() > 0
                && minIndex >= 0 && maxIndex >= 0 && minIndex < maxIndex) {

            double[] xScaleSpectrum = null;
            List<DoubleSpectrumMacroElement> newSpectraBuffer = new ArrayList<DoubleSpectrumMacroElement>();

            for (final DoubleSpectrumMacroElement spectrum : spectra) {

                final boolean spectrumIsEffective = ImProUtils.isEffectiveElement((IMacroElement) spectrum,
                        operationManager);

                if (spectrumIsEffective) {
                    // On garde en memoire les spectres que l'on veut recoller pour les fusionner
                    lastEffective = spectrum;
                } else {
                    // Recuperation de l'echelle qui caracterise la mesure
                    final String name = ImProUtils.getScaleNameFromElement((IMacroElement) spectrum,
                            operationManager);
                    if (name == null) {
                        final boolean spectrumIsError = ImProUtils.isErrorElement((IMacroElement) spectrum,
                                operationManager);
                        if (spectrumIsError) {
                            lastError = spectrum;
                        }
                    } else {
                        lastScales.put(name, spectrum);
                    }
                }

                // Verifie qu il y a au moins 1 spectre de chaque type (intensite, erreur, echelles "twoTheta" et
                // "Q")
                if (lastEffective != null && lastError != null && lastScales.containsKey("twoTheta")
                        && lastScales.containsKey("Q")) {
                    // Spectra come in groups of intensity, error, "twoTheta" and "Q", in any
                    // order, and a group closes as soon as all four have been seen. A second
                    // intensity or error seen before closing replaces the first. Scales with other
                    // names are dropped when the group closes.
                    final DoubleSpectrumMacroElement twoThetaElement = lastScales.remove("twoTheta");
                    final DoubleSpectrumMacroElement qElement = lastScales.remove("Q");

                    // On stock ces spectres dans une liste pour l'algorithme de fusion
                    newSpectraBuffer.add(lastEffective);
                    newSpectraBuffer.add(lastError);
                    newSpectraBuffer.add(twoThetaElement);
                    newSpectraBuffer.add(qElement);

                    // run calls this only with the Q scale selected. Otherwise xScaleSpectrum
                    // would keep the previous group's scale, or null for the first group.
                    if (isValidScale()) {
                        // Attention: pour le moment ca marche pour les valeurs des echelles de Q uniquement
                        xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(newSpectraBuffer));
                    }
                    // On va calculer les "index" des maxs et min a l'aide des valeurs de Q: indice de la valeur de
                    // Q inferieure la plus proche du max
                    final int maxIndexScaleFind = CalculationTools.getClosestIndexToInferiorValue(
                            xScaleSpectrum, maxIndex);
                    // et indice de la valeur de Q superieure la plus proche du min
                    final int minIndexScaleFind = CalculationTools
                            .getClosestIndexToSuperiorValue(xScaleSpectrum, minIndex);

                    // Verifie que les limites trouvees sont valides, sinon on passe au groupe de spectres suivant
                    if (minIndexScaleFind >= 0 && maxIndexScaleFind >= 0 && minIndexScaleFind <= maxIndexScaleFind) {

                        // Ici je remplie le nouveau tableau de valeurs contenant que les valeurs dans l'intervale
                        // demande
                        final int indexCompute = maxIndexScaleFind - minIndexScaleFind + 1;

                        // The cut is inclusive at both ends: indices 1 and 3 give 3 - 1 + 1 = 3
                        // values. All four spectra of the group are cut with the indices found on
                        // that group's own Q scale.
                        for (final DoubleSpectrumMacroElement spectre : newSpectraBuffer) {
                            final double[] valuesToKeep = new double[indexCompute];

                            final double[] values = getValue(spectre);
                            if (values != null) {
                                // Each spectrum needs at least minIndexScaleFind + indexCompute
                                // values, otherwise arraycopy throws IndexOutOfBoundsException. A
                                // spectrum with a null value is skipped, and the rest of its group
                                // is still kept.
                                System.arraycopy(values, minIndexScaleFind, valuesToKeep, 0, indexCompute);
                                final DoubleSpectrumMacroElement element = ImProUtils
                                        .buildDoubleSpectrumMacroElement(valuesToKeep,
                                                spectre.getName());
                                if (newSpectra == null) {
                                    newSpectra = new ArrayList<DoubleSpectrumMacroElement>();
                                }
                                newSpectra.add(element);
                            }
                        }
                    }

                    // Clearing and reusing the buffer is fine here because the kept values were
                    // already copied into new elements.
                    newSpectraBuffer.clear();

                    lastEffective = null;
                    lastError = null;
                    lastScales.clear();
                }
            }

        }

        return newSpectra;

    }

    /**
     * Creation d'une nouvelle liste de spectre en appliquant une "coupe" sur la queue des spectres de la
     * liste.
     * 
     * @param spectra
     *            --> liste des spectres brute
     * @param maxIndex
     *            --> Borne max definie par L utilisateur en Q
     * @return liste des nouveaux spectres coupe en queue.
     */
    private List<DoubleSpectrumMacroElement> createNewListSpectrumLowCutToMaxIndex(
            final List<DoubleSpectrumMacroElement> spectra, final double maxIndex) {

        List<DoubleSpectrumMacroElement> newSpectra = null;
        // Tableau de l'echelle qui nous sert de reference
        double[] xScaleSpectrum = null;
        if (spectra != null && spectra.size() > 0) {

            if (isValidScale()) {
                // on recuperare la grandeur qui caracterise la mesure, ici Echelle d'espace normalise (ex: Q)
                xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
            }
            // Recherche la valeur la + proche de Max et en dessous de Max dans le tableau de Q
            final int maxIndexScaleFind = CalculationTools.getClosestIndexToInferiorValue(xScaleSpectrum,
                    maxIndex);

            if (maxIndexScaleFind >= 0) {
                for (final DoubleSpectrumMacroElement spectrum : spectra) {
                    // This keeps indices 0..maxIndexScaleFind inclusive, so an index of 4 keeps 5
                    // values. Every spectrum in the list, including error and scale spectra, is
                    // cut the same way and must hold at least that many values, or arraycopy
                    // throws.
                    final int indexCompute = maxIndexScaleFind + 1;
                    final double[] valuesToKeep = new double[indexCompute];

                    final double[] values = getValue(spectrum);
                    if (values != null) {
                        // copie les valeurs du tableau jusqu'a l'indice trouve
                        System.arraycopy(values, 0, valuesToKeep, 0, indexCompute);
                        final DoubleSpectrumMacroElement element = ImProUtils.buildDoubleSpectrumMacroElement(
                                valuesToKeep, spectrum.getName());
                        if (newSpectra == null) {
                            newSpectra = new ArrayList<DoubleSpectrumMacroElement>();
                        }
                        newSpectra.add(element);
                    }
                }
            }
        }

        return newSpectra;
    }

    private List<DoubleSpectrumMacroElement> createNewListSpectrumHighCutToMinIndex(
            final List<DoubleSpectrumMacroElement> spectra, final double minIndex) {
        List<DoubleSpectrumMacroElement> newSpectra = null;
        double[] xScaleSpectrum = null;
        if (spectra != null && spectra.size() > 0) {

            if (isValidScale()) {
                // on recuperare la grandeur qui caracterise la mesure, ici Echelle d'espace normalise (ex: Q)
                xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
            }

            // Recherche la valeur la + proche de Min et au dessus de Min dans le tableau de Q
            final int minIndexScaleFind = CalculationTools.getClosestIndexToSuperiorValue(xScaleSpectrum,
                    minIndex);

            // Everything from the found index to the end of the Q scale is kept. Example: a
            // 100-point Q scale and an index of 40 keep indices 40..99, which is 60 values. The
            // length comes from the scale, so a longer spectrum is truncated to it and a shorter
            // one makes arraycopy throw.
            if (minIndexScaleFind >= 0) {
                // la taille des nouveaux spectres est la difference entre la fin de l'echelle et l'index trouve
                final int indexCompute = xScaleSpectrum.length - minIndexScaleFind;
                for (final DoubleSpectrumMacroElement spectrum : spectra) {
                    final double[] valuesToKeep = new double[indexCompute];

                    final double[] values = getValue(spectrum);
                    if (values != null) {

                        System.arraycopy(values, minIndexScaleFind, valuesToKeep, 0, indexCompute);
                        final DoubleSpectrumMacroElement element = ImProUtils.buildDoubleSpectrumMacroElement(
                                valuesToKeep, spectrum.getName());
                        if (newSpectra == null) {
                            newSpectra = new ArrayList<DoubleSpectrumMacroElement>();
                        }
                        newSpectra.add(element);
                    }
                }
            }
        }

        return newSpectra;
    }

    /**
     * Clone la classe en appelant la methode clone a plus haut niveau
     */
    @Override
    public MergeAverageSpectraWithWeights clone() {
        return (MergeAverageSpectraWithWeights) super.clone();
    }

    /**
     * Met a jour les bornes min et max de la macro avant verification, lorsqu'aucune n'est renseignee
     * 
     * @return true si le min et/ou le max est modifie et false si pas de modification
     */
    @Override
    public boolean updateParameters() {

        // Bounds are computed only when both QMin and QMax are unset. If either one has a value,
        // nothing is changed and false is returned.
        boolean updateParam = false;
        double qMinMerge = Double.NaN;
        double qMaxMerge = Double.NaN;

        final MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMinBoundParameter();
        if (minMacroInteractable != null && minMacroInteractable.getValue() != null
                && minMacroInteractable.getValue().getValue() != null) {
            qMinMerge = minMacroInteractable.getValue().getValue();

        }

        final MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMaxBoundParameter();
        if (maxMacroInteractable != null && maxMacroInteractable.getValue() != null
                && maxMacroInteractable.getValue().getValue() != null) {
            qMaxMerge = maxMacroInteractable.getValue().getValue();

        }

        // on recupere les entres de la macro sous forme de listes de spectres
        if (Double.isNaN(qMinMerge) && Double.isNaN(qMaxMerge)) {

            // les trois premiers parametres sont de type MacroInteractableList
            final MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumLowLeft = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[0];
            final List<DoubleSpectrumMacroElement> listSpectrumLowLeft = listMacroElementSpectrumLowLeft
                    .getValue();
            // La seconde liste de spectre
            final MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumHighRight = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[1];
            final List<DoubleSpectrumMacroElement> listSpectrumHighRight = listMacroElementSpectrumHighRight
                    .getValue();

            final MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumOtherMerge = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[2];
            final List<DoubleSpectrumMacroElement> listSpectrumOtherMerge = listMacroElementSpectrumOtherMerge
                    .getValue();

            if (listSpectrumLowLeft != null && listSpectrumHighRight != null) {
                boolean updateMin = false;
                boolean updateMax = false;
                Double maxValue = null;
                Double minValue = null;
                DoubleSpectrumMacroElement lastEffective = null;
                DoubleSpectrumMacroElement lastError = null;
                final Map<String, DoubleSpectrumMacroElement> lastScales = new LinkedHashMap<>();
                List<DoubleSpectrumMacroElement> newSpectraBuffer = new ArrayList<DoubleSpectrumMacroElement>();
                List<DoubleSpectrumMacroElement> spectra = new ArrayList<DoubleSpectrumMacroElement>();

                // The low, high and middle lists are scanned as one sequence, so a group may run
                // from the end of one list into the start of the next.
                spectra.addAll(listSpectrumLowLeft);
                spectra.addAll(listSpectrumHighRight);
                if (listSpectrumOtherMerge != null) {
                    spectra.addAll(listSpectrumOtherMerge);
                }

                for (final DoubleSpectrumMacroElement spectrum : spectra) {

                    final boolean spectrumIsEffective = ImProUtils.isEffectiveElement((IMacroElement) spectrum,
                            operationManager);

                    if (spectrumIsEffective) {
                        lastEffective = spectrum;
                    }

                    else {
                        // Recuperation de l'echelle qui caracterise la mesure
                        final String name = ImProUtils.getScaleNameFromElement((IMacroElement) spectrum,
                                operationManager);
                        if (name == null) {
                            final boolean spectrumIsError = ImProUtils.isErrorElement((IMacroElement) spectrum,
                                    operationManager);
                            if (spectrumIsError) {
                                lastError = spectrum;
                            }
                        } else {
                            lastScales.put(name, spectrum);
                        }
                    }

                    // Verifie qu il y a au moins 1 spectre de chaque type (intensite, erreur, echelles "twoTheta"
                    // et "Q")
                    if (lastEffective != null && lastError != null && lastScales.containsKey("twoTheta")
                            && lastScales.containsKey("Q")) {
                        final DoubleSpectrumMacroElement twoThetaElement = lastScales.remove("twoTheta");
                        final DoubleSpectrumMacroElement qElement = lastScales.remove("Q");

                        // On stock ces spectres dans une liste pour la recherche des bornes
                        newSpectraBuffer.add(lastEffective);
                        newSpectraBuffer.add(lastError);
                        newSpectraBuffer.add(twoThetaElement);
                        newSpectraBuffer.add(qElement);

                        Double[] tabMinMax = getMinMaxValueOfListDoubleSpectrumMacroElement(newSpectraBuffer);
                        if (tabMinMax != null && tabMinMax.length == 2) {
                            if (maxValue == null) {
                                maxValue = tabMinMax[1];
                            }
                            // Each group reports the [min, max] of its own Q scale. Keeping the
                            // smallest maximum here and the largest minimum below makes the bounds
                            // the Q range that every group covers. Example: groups spanning
                            // 0.1–0.5 and 0.3–0.9 give QMin 0.3 and QMax 0.5.
                            int retvalMax = Double.compare(tabMinMax[1], maxValue);
                            if (retvalMax <= 0) {
                                maxValue = tabMinMax[1];
                            }
                            if (minValue == null) {
                                minValue = tabMinMax[0];
                            }
                            // This runs in the opposite direction to the maximum: a later group
                            // with a higher minimum raises QMin. Equal values also replace it,
                            // which changes nothing.
                            int retvalMMin = Double.compare(tabMinMax[0], minValue);
                            if (retvalMMin >= 0) {
                                minValue = tabMinMax[0];
                            }

                        }

                        // Mise a jour des bornes min et max en Q
                        if (minValue != null && maxValue != null) {
                            // The bounds are rewritten after every group with the running values,
                            // so each flag records whether any call changed its bound.
                            updateMin |= updateMacroInteractable(getMinBoundParameter(), minValue, null);
                            updateMax |= updateMacroInteractable(getMaxBoundParameter(), maxValue, null);

                        }

                        lastScales.clear();
                        newSpectraBuffer.clear();

                        lastEffective = null;
                        lastError = null;

                    }

                }

                if (updateMin || updateMax) {
                    updateParam = true;
                }
            }

        }
        return updateParam;
    }

    /**
     * Renvoie le min et le max de l'echelle selectionnee dans une liste de {@link DoubleSpectrumMacroElement}
     * 
     * @param listSpectrum
     *            la liste de spectres
     * @return un tableau [min, max]
     */
    private Double[] getMinMaxValueOfListDoubleSpectrumMacroElement(
            List<DoubleSpectrumMacroElement> listSpectrum) {
        // The pair starts as [NaN, NaN], so a null or empty list reports NaN at both ends.
        // Otherwise either end may be -1 when the selected scale is missing.
        Double[] tabMinMax = new Double[] { Double.NaN, Double.NaN };
        if (listSpectrum != null && !listSpectrum.isEmpty()) {
            final Double maxValueTemp = getMaximumValueOfListDoubleSpectrumMacroElement(listSpectrum);
            tabMinMax[1] = maxValueTemp;

            final Double minValueTemp = getMinValueOfListDoubleSpectrumMacroElement(listSpectrum);
            tabMinMax[0] = minValueTemp;
        }

        return tabMinMax;
    }

    /**
     * Renvoie le min et le max de l'echelle selectionnee dans une liste de {@link LongSpectrumMacroElement}
     * 
     * @param listSpectrum
     *            la liste de spectres
     * @return un tableau [min, max]
     */
    private Double[] getMinMaxValueOfListLongSpectrumMacroElement(
            List<LongSpectrumMacroElement> listSpectrum) {
        // Same [NaN, NaN] default as the double version for a null or empty list.
        Double[] tabMinMax = new Double[] { Double.NaN, Double.NaN };

        if (listSpectrum != null && !listSpectrum.isEmpty()) {

            final Double maxValueTemp = getMaximumValueOfListLongSpectrumMacroElement(listSpectrum);
            tabMinMax[1] = (maxValueTemp == null) ? MathConst.NAN_FOR_NULL : maxValueTemp.doubleValue();

            final Double minValueTemp = getMinValueOfListLongSpectrumMacroElement(listSpectrum);
            tabMinMax[0] = (minValueTemp == null) ? MathConst.NAN_FOR_NULL : minValueTemp.doubleValue();
        }

        return tabMinMax;
    }

    /**
     * Renvoie le maximum de l'echelle selectionnee dans la liste de {@link DoubleSpectrumMacroElement}.
     * 
     * @param spectra
     *            la liste de spectres
     * @return double maximum de la list de spectrum en entree, -1 si l'echelle n'est pas trouvee
     */
    private double getMaximumValueOfListDoubleSpectrumMacroElement(List<DoubleSpectrumMacroElement> spectra) {
        // -1 is the fallback when the selected scale is not found, so it cannot be told apart from
        // a real scale value of -1.
        double maxValue = -1;
        double[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
        }

        if (xScaleSpectrum != null) {
            maxValue = CalculationTools.getMaximumValue(xScaleSpectrum);

        }
        return maxValue;
    }

    /**
     * Renvoie le maximum de l'echelle selectionnee dans la liste de {@link LongSpectrumMacroElement}
     * 
     * @param spectra
     * @return maximum de la list de spectrum en entree, -1 si l'echelle n'est pas trouvee
     */
    private double getMaximumValueOfListLongSpectrumMacroElement(List<LongSpectrumMacroElement> spectra) {
        double maxValue = -1;
        long[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = getLongCurrentSelectedScale(spectra);

        }
        if (xScaleSpectrum != null) {
            maxValue = CalculationTools.getMaximumValue(xScaleSpectrum);

        }
        return maxValue;
    }

    /**
     * Recupere la valeur minimale de l'echelle selectionnee dans une liste de {@link LongSpectrumMacroElement}
     * 
     * @param spectra
     * @return double min minimum de la list de spectrum en entree, -1 si l'echelle n'est pas trouvee
     */
    private double getMinValueOfListLongSpectrumMacroElement(List<LongSpectrumMacroElement> spectra) {
        double minValue = -1;
        long[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = getLongCurrentSelectedScale(spectra);
        }
        if (xScaleSpectrum != null) {
            final Long[] minWithIndex = CalculationTools.getMinimumValueWithIndex(xScaleSpectrum);
            // Index 0 of the returned pair is the minimum value, which is widened from long to
            // double.
            minValue = minWithIndex[0].longValue();

        }

        return minValue;
    }

    /**
     * Constructs a scale for a series of arrays of integer values
     *
     * @param inputSpectra
     *            A list of LongSpectrumMacroElement.
     * @return Scale built from values index of the first scale element found, or null if there is none.
     */
    protected long[] buildLongIndexScale(final List<LongSpectrumMacroElement> inputSpectra) {
        long[] result = null;

        if (inputSpectra != null) {
            for (final LongSpectrumMacroElement spectrum : inputSpectra) {
                if (ImProUtils.getScaleNameFromElement((IMacroElement) spectrum, operationManager) != null) {
                    final long[] scale = (long[]) spectrum.getValue();
                    if (scale != null) {
                        final int size = scale.length;
                        // Builds 0..n-1 from the length of the first scale found: a 4-value scale
                        // gives {0, 1, 2, 3}. Scale elements with a null value are skipped and the
                        // search goes on.
                        result = new long[size];
                        for (int i = 0; i < size; i++) {
                            result[i] = i;
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Recupere si il existe l'echelle selectionne par l'utilisateur pour effectuer la fusion.
     * 
     * @param scalesArray
     *            --> liste des spectres brute.
     * @return tableau de valeurs de l'echelle selectionne.
     */
    private long[] getLongCurrentSelectedScale(final List<LongSpectrumMacroElement> scalesArray) {
        long[] result = null;
        if (scalesArray != null) {
            for (final LongSpectrumMacroElement scale : scalesArray) {
                final String scaleName = ImProUtils.getScaleNameFromElement((IMacroElement) scale,
                        operationManager);
                // The first element whose scale name equals currentScale wins, and later matches
                // are ignored.
                if (scaleName != null && scaleName.equals(currentScale)) {
                    result = (long[]) scale.getValue();
                    break;

                }
            }
        }
        return result;
    }

    /**
     * Renvoie le minimum de l'echelle selectionnee dans la liste de {@link DoubleSpectrumMacroElement}.
     * 
     * @param spectra
     *            la liste de spectres
     * @return double minimum de la list de spectrum en entree, -1 si l'echelle n'est pas trouvee
     */
    private double getMinValueOfListDoubleSpectrumMacroElement(List<DoubleSpectrumMacroElement> spectra) {
        // Same -1 fallback as for the maximum when the selected scale is missing.
        double minValue = -1;
        double[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));

        }
        if (xScaleSpectrum != null) {
            // la fonction getMinimumValueWithIndex(..) retourne le min et l'indice associe
            final double[] minWihIndex = CalculationTools.getMinimumValueWithIndex(xScaleSpectrum);
            minValue = minWihIndex[0];

        }

        return minValue;
    }

    /**
     * Retourne les noeuds selectionnes, classes selon les operations selectionnees (min, max et autres)
     */
    @Override
    public Map<Integer, Collection<TreeNode>> getNodesFromSelection() {

        final Map<Integer, Collection<TreeNode>> selectedNodes = new HashMap<Integer, Collection<TreeNode>>();

        Double[] tabMinMax = null;

        // The returned map holds these same field collections rather than new ones, so every call
        // empties the collections handed out by the previous call. The references are reset so
        // that extremes are not carried over from one selection to the next.
        listMin.clear();
        listMax.clear();
        listOthers.clear();
        minValueRef = null;
        maxValueRef = null;

        final UserMacrosManager manager = getUserMacrosManager();
        if (manager != null) {

            final OperationTree operationTree = manager.getOperationTree();
            if (operationTree != null) {
                final List<DefaultMutableTreeNode> nodes = operationTree.getSelectedResultNodes();
                for (final DefaultMutableTreeNode node : nodes) {

                    // Each node type is measured differently: operation nodes from their results,
                    // macro nodes per result group, and result nodes from their parent's groups.
                    if (node instanceof OperationNode) {
                        // le noeud selectionne est de type image
                        tabMinMax = getMinMaxValuesOfNodeImageOperationSelected((OperationNode) node);
                        setMinMaxValuesAndSelectedNode(node, tabMinMax, selectedNodes);
                    } else {
                        if (node instanceof MacroNode) {

                            // le noeud selectionne est de type macro
                            Collection<DefaultMacroElement<?>> list = getListSpectrumOfMacroNode((MacroNode) node);

                            // Buffer remplie par spectre fusionne
                            Map<String, Collection<DefaultMacroElement<?>>> bufferMacroElements = getBufferSpectrumOfListMacroElement(
                                    (MacroNode) node,
                                    list);
                            if (bufferMacroElements != null) {

                                for (String key : bufferMacroElements.keySet()) {
                                    Collection<DefaultMacroElement<?>> macroSpectrumElements = bufferMacroElements
                                            .get(key);

                                    tabMinMax = getMinMaxOfListSpectrumDefaultMacroElement(
                                            macroSpectrumElements);

                                    setMinMaxValuesAndSelectedNode(getChildNodeByName(node, key),
                                            tabMinMax, selectedNodes);

                                }

                            } else {
                                // Without result groups, the macro node is measured as a whole,
                                // using all its displayable results together.
                                tabMinMax = getMinMaxOfListSpectrumDefaultMacroElement(list);
                                setMinMaxValuesAndSelectedNode(node, tabMinMax, selectedNodes);
                            }

                        } else {

                            if (node instanceof MacroResultNode) {
                                // le noeud selectionne est de type resultat de macro

                                Collection<DefaultMacroElement<?>> list = getListSpectrumOfMacroNode(
                                        (MacroNode) node.getParent());

                                // Buffer remplie par spectre fusionne
                                Map<String, Collection<DefaultMacroElement<?>>> bufferMacroElements = getBufferSpectrumOfListMacroElement(
                                        (MacroNode) node.getParent(), list);

                                // The result node's user object text is the key under which its
                                // group was stored by getBufferSpectrumOfListMacroElement.
                                String key = node.getUserObject().toString();
                                Collection<DefaultMacroElement<?>> macroSpectrumElements = bufferMacroElements == null ? null : bufferMacroElements
                                        .get(key);

                                tabMinMax = getMinMaxOfListSpectrumDefaultMacroElement(macroSpectrumElements);

                                setMinMaxValuesAndSelectedNode(
                                        getChildNodeByName((DefaultMutableTreeNode) node.getParent(), key),
                                        tabMinMax, selectedNodes);
                            }
                        }
                    }
                }

                // In this second pass, every selected node that was not chosen as min or max goes
                // under KEY_MERGE. That key is present only when at least one node was added.
                for (final DefaultMutableTreeNode node : nodes) {
                    if (node instanceof MacroNode) {
                        // le noeud selectionne est de type macro
                        if (node.getChildCount() > 0) {
                            // For a macro node with children, its result children are classified
                            // one by one, and the macro node itself is never added.
                            for (int i = 0; i < node.getChildCount(); i++) {
                                final TreeNode child = node.getChildAt(i);
                                if (child instanceof MacroResultNode) {
                                    final MacroResultNode tmp = (MacroResultNode) child;
                                    if (!listMax.contains(tmp) && !listMin.contains(tmp)) {
                                        listOthers.add(tmp);
                                        // The same listOthers instance is put each time, so
                                        // repeated puts only refresh one entry.
                                        selectedNodes.put(MergeAverageSpectraWithWeights.KEY_MERGE,
                                                listOthers);
                                    }
                                }
                            }
                        } else {
                            if (!listMax.contains(node) && !listMin.contains(node)) {
                                listOthers.add(node);
                                selectedNodes.put(MergeAverageSpectraWithWeights.KEY_MERGE, listOthers);
                            }
                        }
                    } else {
                        if (node instanceof MacroResultNode) {
                            // le noeud selectionne est de type resultat de macro
                            if (!listMax.contains(node) && !listMin.contains(node)) {
                                listOthers.add(node);
                                selectedNodes.put(MergeAverageSpectraWithWeights.KEY_MERGE, listOthers);
                            }

                        } else {
                            // le noeud selectionne est de type image
                            if (!listMax.contains(node) && !listMin.contains(node)) {
                                listOthers.add(node);
                                selectedNodes.put(MergeAverageSpectraWithWeights.KEY_MERGE, listOthers);
                            }

                        }
                    }

                }

            }
        }

        return selectedNodes;
    }

    @Override
    /**
     * @return vrai si l'espace des Q est celui selectionne
     */
    public boolean isValidScale() {
        // Only the scale named "Q" is accepted. Every scale lookup in this class is skipped when
        // another scale is selected.
        return ((currentScale != null) && "Q".equals(currentScale));
    }

    /**
     * Met a jour les valeurs de reference min et max et les listes de noeuds associees
     * 
     * @param node
     *            noeud selectionne par l'utilisateur
     * @param tabValuesTmp
     *            --> valeurs [min, max] de l'echelle pour ce noeud
     * @param selectedNodes
     *            --> tableau contenant les noeuds selectionnes par l'utilisateur
     */
    private void setMinMaxValuesAndSelectedNode(TreeNode node, Double[] tabValuesTmp,
            final Map<Integer, Collection<TreeNode>> selectedNodes) {

        if (tabValuesTmp != null && tabValuesTmp.length == 2) {
            if (maxValueRef == null) {
                maxValueRef = tabValuesTmp[1];
            }
            // Node selection keeps the widest extremes, the opposite of updateParameters: the node
            // with the largest maximum becomes the single KEY_MAX node, and a later node with an
            // equal maximum takes its place. A node whose maximum is NaN never takes KEY_MAX, and
            // a NaN reference is replaced by the next number.
            int retvalMax = Double.isNaN(tabValuesTmp[1]) ? -1
                    : Double.isNaN(maxValueRef) ? 1 : Double.compare(tabValuesTmp[1], maxValueRef);
            if (retvalMax >= 0) {
                maxValueRef = tabValuesTmp[1];
                listMax.clear();
                // Clearing before adding keeps exactly one node in listMax.
                listMax.add(node);
                selectedNodes.put(MergeAverageSpectraWithWeights.KEY_MAX, listMax);

            }
            if (minValueRef == null) {
                minValueRef = tabValuesTmp[0];
            }
            // The node with the smallest minimum becomes the single KEY_MIN node, and the latest
            // one wins ties. A NaN minimum never displaces a number. A NaN reference, set when the
            // first node is unreadable, is replaced by the next number.
            int retvalMMin = Double.compare(tabValuesTmp[0], minValueRef);
            if (retvalMMin <= 0) {
                minValueRef = tabValuesTmp[0];
                listMin.clear();
                listMin.add(node);
                selectedNodes.put(MergeAverageSpectraWithWeights.KEY_MIN, listMin);

            }

        }

    }

    /**
     * get un MacroResultNode a partir de son noeud parent et de son nom
     * 
     * @param node
     *            le noeud parent
     * @param keyName
     *            le nom du resultat demande
     * @return le MacroResultNode trouve, ou null
     */
    private TreeNode getChildNodeByName(DefaultMutableTreeNode node, String keyName) {
        TreeNode childNode = null;
        if (node != null) {

            for (int i = 0; i < node.getChildCount(); i++) {
                final TreeNode child = node.getChildAt(i);
                if (child instanceof MacroResultNode) {
                    final MacroResultNode tmp = (MacroResultNode) child;
                    // Returns the first MacroResultNode child whose user object equals keyName.
                    // Other child types are ignored, and null is returned when nothing matches or
                    // node is null.
                    if (ObjectUtils.sameObject(tmp.getUserObject(), keyName)) {
                        childNode = tmp;
                        break;
                    }
                }

            }
        }
        return childNode;
    }

    /**
     * @param node
     *            noeud selectionne de type image et donc une operation
     * @return un tableau contenant les valeurs (double) min et max de l'echelle
     */
    private Double[] getMinMaxValuesOfNodeImageOperationSelected(OperationNode node) {

        Double[] tabValues = new Double[] { Double.NaN, Double.NaN };

        if (node != null) {
            final OperationData operation = node.getData();

            if (operation != null) {
                final String[] completeNames = operation.getResultFullNames();
                final String[] usableNames = operation.getResultMacroUsableNames();
                final String[] simpleNames = operation.getResultNames();
                final Object results = operation.getResult();
                final List<DoubleSpectrumMacroElement> list = getListSpectrumOfResults(completeNames,
                        usableNames,
                        simpleNames, results);

                // With no usable one-dimensional result, the pair stays [NaN, NaN].
                if (list != null && !list.isEmpty()) {

                    // getting MIN
                    tabValues[0] = getMinValueOfListDoubleSpectrumMacroElement(list);

                    // getting MAX
                    tabValues[1] = getMaximumValueOfListDoubleSpectrumMacroElement(list);

                }

            }
        }

        return tabValues;
    }

    /**
     * @param node
     *            noeud selectionne de type macro
     * @return une liste des elements resultats affichables de la macro selectionnee par l utilisateur
     */
    private Collection<DefaultMacroElement<?>> getListSpectrumOfMacroNode(MacroNode node) {
        Collection<DefaultMacroElement<?>> listElements = null;
        if (node != null) {
            final MacroData macroData = node.getData();
            if (macroData != null) {

                final AbstractMacro macro = macroData.getMacro();
                if (macro != null && macro.getResults() != null) {
                    int index = 0;
                    final MacroInteractable<?>[] results = macro.getResults();
                    if (results != null) {
                        // il n'y a en general que des listes de spectres en sortie des macros.
                        listElements = new ArrayList<DefaultMacroElement<?>>();
                        for (final MacroInteractable<?> result : results) {
                            if (!(macro instanceof IFilteredInputMacro)
                                    || ((IFilteredInputMacro) macro).isResultDisplayable(index)) {
                                if (result instanceof MacroInteractableSingle) {
                                    final MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                                    final DefaultMacroElement<?> element = single.getValue();
                                    listElements.add(element);
                                } else if (result instanceof MacroInteractableList) {
                                    final MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                                    final List<? extends DefaultMacroElement<?>> elements = list.getValue();

                                    listElements.addAll(elements);
                                }
                            }
                            index++;
                        }
                    }
                }
            }
        }
        return listElements;
    }

    /**
     * @param node
     *            - noeud selectionne de type macro
     * @param listSpectrum
     *            - liste de spectre avec intensite, erreur et les differntes echelles de la macro selectionnee
     * @return les groupes de spectres de la macro selectionnee (un groupe = intensite + erreur +
     *         echelles), indexes par le nom des noeuds enfants correspondants.
     */
    private Map<String, Collection<DefaultMacroElement<?>>> getBufferSpectrumOfListMacroElement(MacroNode node,
            Collection<DefaultMacroElement<?>> listSpectrum) {

        Map<String, Collection<DefaultMacroElement<?>>> mapBufferSpectrumByIndex = null;

        List<DefaultMacroElement<?>> newSpectraBuffer = null;
        DefaultMacroElement<?> lastEffective = null;
        DefaultMacroElement<?> lastError = null;
        final Map<String, DefaultMacroElement<?>> lastScales = new LinkedHashMap<>();

        Collection<MacroResultNode> listResultNode = null;

        // The result children are collected first because only groups named after one of them are
        // kept below.
        if (node != null) {
            listResultNode = new ArrayList<MacroResultNode>();
            for (int i = 0; i < node.getChildCount(); i++) {
                final TreeNode child = node.getChildAt(i);
                if (child instanceof MacroResultNode) {
                    final MacroResultNode tmp = (MacroResultNode) child;
                    listResultNode.add(tmp);
                }
            }

        }

        // Returns null when the node has no MacroResultNode child or the list is empty, so callers
        // fall back to measuring the whole macro.
        if (listSpectrum != null && listSpectrum.size() > 0
                && listResultNode != null && !listResultNode.isEmpty()) {
            mapBufferSpectrumByIndex = new HashMap<>();

            for (final DefaultMacroElement<?> spectrum : listSpectrum) {

                final boolean spectrumIsEffective = ImProUtils.isEffectiveElement(spectrum, operationManager);

                if (spectrumIsEffective) {
                    // On garde en mémoire les spectres que l'on veut recoller pour les fusionner
                    lastEffective = spectrum;
                } else {
                    final String name = ImProUtils.getScaleNameFromElement(spectrum, operationManager);
                    if (name == null) {
                        final boolean spectrumIsError = ImProUtils.isErrorElement(spectrum, operationManager);
                        if (spectrumIsError) {
                            lastError = spectrum;
                        }
                    } else {
                        lastScales.put(name, spectrum);
                    }
                }
                // Verifie qu il y a au moins 1 spectre de chaque type (intensite, erreur, echelles "twoTheta" et
                // "Q")
                if (lastEffective != null && lastError != null && lastScales.containsKey("twoTheta")
                        && lastScales.containsKey("Q")) {
                    final DefaultMacroElement<?> lastTwoTheta = lastScales.remove("twoTheta");
                    final DefaultMacroElement<?> lastQ = lastScales.remove("Q");
                    // On stock ces spectres dans une liste

                    newSpectraBuffer = new ArrayList<DefaultMacroElement<?>>();
                    // A fresh list per group is needed here. The map keeps a reference to it, so
                    // clearing and reusing one buffer, as the other grouping loops do, would empty
                    // every stored entry.
                    newSpectraBuffer.add(lastEffective);
                    newSpectraBuffer.add(lastError);
                    newSpectraBuffer.add(lastTwoTheta);
                    newSpectraBuffer.add(lastQ);
                    // A group is kept only when some MacroResultNode child has the intensity
                    // spectrum's name as its user object. Groups without a matching child are
                    // dropped, and a later group with the same name replaces the earlier one.
                    for (MacroResultNode resultNode : listResultNode) {
                        if (ObjectUtils.sameObject(resultNode.getUserObject(), lastEffective.getName())) {
                            mapBufferSpectrumByIndex.put(lastEffective.getName(), newSpectraBuffer);
                        }
                    }
                    // On réinitialise tout le buffer et les variables
                    lastEffective = null;
                    lastError = null;
                    lastScales.clear();

                }
            }

        }

        return mapBufferSpectrumByIndex;
    }

    /**
     * get le min et max selon une liste en entree
     * 
     * @param macroSpectrumElements
     *            - liste de spectres contenue dans un noeud enfant selectionne
     * @return recularaison min et max (Double)
     */
    private Double[] getMinMaxOfListSpectrumDefaultMacroElement(
            final Collection<DefaultMacroElement<?>> macroSpectrumElements) {

        Double[] tabValues = new Double[] { Double.NaN, Double.NaN };

        if (macroSpectrumElements != null && !macroSpectrumElements.isEmpty()
                && macroSpectrumElements.iterator().hasNext()) {

            // The type of the first element decides how the whole collection is cast, so a
            // collection mixing long and double spectra throws ClassCastException.
            final DefaultMacroElement<?> element = macroSpectrumElements.iterator().next();

            // le type du premier element determine le type de spectres de la liste
            switch (element.getElementType()) {

                case SPECTRUM_INT:
                    // spectre de type entier long
                    final List<LongSpectrumMacroElement> spectraBufferLong = new ArrayList<LongSpectrumMacroElement>();
                    final Iterator<DefaultMacroElement<?>> iter = macroSpectrumElements.iterator();

                    while (iter.hasNext()) {
                        final LongSpectrumMacroElement elementTmp = (LongSpectrumMacroElement) iter.next();
                        spectraBufferLong.add(elementTmp);
                    }

                    tabValues = getMinMaxValueOfListLongSpectrumMacroElement(spectraBufferLong);
                    break;

                case SPECTRUM_FLOAT:
                    // spectre de type double
                    final List<DoubleSpectrumMacroElement> spectraBufferDouble = new ArrayList<DoubleSpectrumMacroElement>();
                    final Iterator<DefaultMacroElement<?>> iter1 = macroSpectrumElements.iterator();

                    while (iter1.hasNext()) {
                        final DoubleSpectrumMacroElement elementTmp = (DoubleSpectrumMacroElement) iter1
                                .next();
                        spectraBufferDouble.add(elementTmp);
                    }
                    tabValues = getMinMaxValueOfListDoubleSpectrumMacroElement(spectraBufferDouble);
                    break;

                default:
                    // Any other element type only logs a warning and leaves the pair as [NaN,
                    // NaN].
                    incompatibleCase();
                    break;
            }
        }

        return tabValues;
    }

    /**
     * get une liste de {@link DoubleSpectrumMacroElement}
     * 
     * @param completeNames
     * @param usableNames
     * @param simpleNames
     * @param results
     * @return
     */
    private List<DoubleSpectrumMacroElement> getListSpectrumOfResults(String[] completeNames,
            String[] usableNames,
            String[] simpleNames, Object results) {
        List<DoubleSpectrumMacroElement> spectra = null;
        int index = 0;
        if (completeNames != null && usableNames != null && simpleNames != null && results != null) {

            spectra = new ArrayList<DoubleSpectrumMacroElement>();
            // With a single result name, results itself is taken as the data array. With several
            // names, results is an array whose entries are read by position.
            if (completeNames.length == 1) {
                if (!ImProUtils.isHiddenName(simpleNames[0], getOperationManager())
                        && isCompatibleResult(results)) {
                    final DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
                    element.setName(usableNames[0]);
                    element.setValue(NumberArrayUtils.extractDoubleArray(results));
                    spectra.add(element);
                }
            } else if (completeNames.length > 1) {
                for (final String name : usableNames) {
                    // Array.get is used because results has no static array type. It throws when
                    // results is not an array or is shorter than usableNames.
                    final Object result = Array.get(results, index);
                    if (!ImProUtils.isHiddenName(simpleNames[index], getOperationManager())
                            && isCompatibleResult(result)) {
                        final DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
                        element.setName(name);
                        element.setValue(NumberArrayUtils.extractDoubleArray(result));
                        spectra.add(element);
                    }
                    // The index advances even for skipped results so that results, simpleNames and
                    // usableNames stay aligned. The three must be parallel arrays.
                    index++;
                }
            }
        }
        return spectra;
    }

    /**
     * 
     * @param result
     * @return true si result est un tableau a 1 dimension et de type numerique.
     */
    private boolean isCompatibleResult(final Object result) {
        boolean compatible = false;
        final int[] shape = ArrayUtils.recoverShape(result);
        // Only one-dimensional numeric arrays qualify. Images and non-numeric arrays are left out.
        if (shape != null && shape.length == 1) {
            compatible = ObjectUtils.isNumberClass(ArrayUtils.recoverDataType(result));
        }
        return compatible;
    }

    protected Double extractDouble(final Number number) {
        // null and Double instances are returned unchanged; other numbers are converted, for
        // example Integer 3 becomes 3.0. Long values above 2^53 lose precision in the conversion.
        return ((number == null) || (number instanceof Double)) ? (Double) number
                : Double.valueOf(number.doubleValue());
    }

    protected void incompatibleCase() {
        Logger.getLogger(applicationId).log(Level.WARNING,
                String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.Incompatible"),
                        getMacroName()));
    }
}
