package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.comete.definition.event.ChartViewerEvent;
import fr.ixsario.comete.definition.listener.IChartViewerListener;
import fr.ixsario.fusion.image.data.macro.user.AbstractUserMacro;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.BooleanScalarMacroElement;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.StringScalarMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.FontUtils;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

/**
 * Shows a macro selector, one parameter panel per parameter of the current macro, a run button and
 * a result or error label. Scalar parameter values are remembered for the session, keyed by macro
 * name and parameter short name.
 */
public class UserMacrosView extends JPanel {
    private static final long serialVersionUID = -4435881972719241818L;
    // separateur entre le nom de la macro et le paramétre
    private static final char MACRO_PARAMETERS_SEPARATOR = '_';

    /* macro associée */
    private AbstractRunnableMacro macro;
    // panels boutons + labels
    protected AbstractMacroParameterPanel<?>[] panels;

    // zone central
    protected JPanel parametersPanel;
    // label indiquant que la macro ne produit aucun résultat
    protected JLabel noResultLabel;
    // label indiquant que la macro n'a aucun paramétre
    protected JLabel noParameterLabel;
    // label indiquant que l'analyse de la macro s'est mal passée
    protected JLabel macroKOLabel;

    // label indiquant qu'une selection de macro est nécéssare
    protected JLabel noMacroLabel;

    // erreurs possibles
    protected String macroException;

    protected MessageManager messageManager;

    protected final String applicationName;

    // dernic selection dans l'arbre des images
    protected TreePath[] lastSelection;

    // identifiant de l'application
    protected final String applicationId;

    // contient l'arbre de choix de spectre
    protected final WeakReference<OperationTree> operationTreeReference;

    protected final WeakReference<OperationManager> operationManagerReference;
    protected final WeakReference<ChartManager> chartManagerReference;

    // panels de lainterface graphique
    protected JPanel eastPanel, westPanel;

    /*
     * panel de selection de la macro un composant récup dans un jar à l'exterieur
     */
    protected BrowseRunnableMacroPanel userMacrosSelector;

    // bouton de validation
    protected JButton runUserMacrosButton;

    // label du selecteur de macro
    protected final String macroSelectorTitle;

    // split experiment
    protected boolean enableSplitExperiment;
    protected CheckBoxExperimentPanel splitExperimentPanel;

    protected boolean hideUniqueSpectrumParameter;
    protected ATreeSelectionParameterPanel<?> hiddenParameterPanel;
    protected Map<Integer, ATreeSelectionParameterPanel<?>> mapHiddenParameterPanel;

    // store the values of the parameters in current session ImPRO
    protected final Map<String, MacroInteractable<?>> macrosSessionParametersMap;
    
    protected final ParamSelectChartViewerListener paramSelectChartViewerListener;

    /**
     * constructeur
     * 
     * @param applicationId the application id of the macro manager
     * @param applicationName The name of the application
     * @param messageManager the message manager
     * @param operationTree a reference to the operation tree
     * @param operationManager reference to the operation manager
     * @param chartManager reference to the chart manager
     */
    public UserMacrosView(String applicationId, String applicationName, MessageManager messageManager,
            OperationTree operationTree, final OperationManager operationManager,
            ChartManager chartManager) {
        super(new GridBagLayout());
        setBackground(ImProUtils.OPERATION_COLOR);
        // initilisation des attributs
        this.messageManager = messageManager;
        this.applicationName = applicationName;
        // A null application id falls back to a fixed default, so the selector always gets a
        // non-null id.
        this.applicationId = (applicationId == null) ? "DataConnectionManagement" : applicationId;
        // Weak references keep this view from holding the tree and managers alive. A null argument
        // leaves the reference itself null, so every reader must handle both a missing reference
        // and a collected target.
        operationTreeReference = (operationTree == null) ? null
                : new WeakReference<OperationTree>(operationTree);
        operationManagerReference = (operationManager == null) ? null
                : new WeakReference<OperationManager>(operationManager);
        chartManagerReference = (chartManager == null) ? null : new WeakReference<ChartManager>(chartManager);
        macrosSessionParametersMap = new HashMap<String, MacroInteractable<?>>();
        macro = null;
        macroException = null;
        panels = null;
        lastSelection = null;
        hideUniqueSpectrumParameter = false;
        enableSplitExperiment = false;
        // This must be set before initComponents and addComponents: the selector label uses it,
        // and the run button inset is measured from it.
        macroSelectorTitle = messageManager.getMessage("ImPro.Operation.Description.Operation");
        // initilisation des composants
        initComponents();
        // ajout des composants dans les panels respectifs.
        addComponents();
        // on ecoute les "refresh" par redimensionnement des panels.
        addComponentListener(new ComponentAdapter() {
            // Revalidates the scrolled parameter area, then this panel, then the parent, so that a
            // resize reflows the parameter panels inside the scroll pane.
            @Override
            public void componentResized(ComponentEvent e) {
                parametersPanel.revalidate();
                UserMacrosView.this.revalidate();
                Container parent = UserMacrosView.this.getParent();
                if (parent instanceof JComponent) {
                    JComponent parentComponent = (JComponent) parent;
                    parentComponent.revalidate();
                    parentComponent.repaint();
                }
            }
        });
        // One instance is kept so that unRegisterAllChartListeners removes the same listener
        // object that initChartListeners added.
        paramSelectChartViewerListener = new ParamSelectChartViewerListener();
        // border généraux
        setBorder(new TitledBorder(messageManager.getMessage("ImPro.Image.Macro.User.Menu")));
        // This map must exist before the first updateFromMacro call, which clears it.
        mapHiddenParameterPanel=new HashMap<>();
    }

    /**
     * permet d'initialiser les composants
     */
    protected void initComponents() {
        // le selecteur de macro
        userMacrosSelector = new BrowseRunnableMacroPanel(applicationId, ".", messageManager);
        userMacrosSelector.setLabel(macroSelectorTitle);
        userMacrosSelector.setOpaque(false);
        // panel central avec les parametres
        parametersPanel = new JPanel(new VerticalFlowLayout());
        parametersPanel.setOpaque(false);
        // label no resultat (le titre est déterminé à l'execution)
        noResultLabel = new JLabel("");
        noResultLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noResultLabel.setVerticalAlignment(SwingConstants.TOP);
        noResultLabel.setFont(GUIUtilities.ERROR_FONT);
        noResultLabel.setOpaque(false);
        noResultLabel.setForeground(Color.RED);
        // label no parameter string
        noParameterLabel = new JLabel(messageManager.getMessage("ImPro.Image.Macro.Parameter.No"));
        noParameterLabel.setFont(GUIUtilities.ERROR_FONT);
        noParameterLabel.setOpaque(false);
        noParameterLabel.setForeground(Color.RED);
        // label KO string
        macroKOLabel = new JLabel(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Analyze"), ""));
        macroKOLabel.setFont(GUIUtilities.ERROR_FONT);
        macroKOLabel.setOpaque(false);
        macroKOLabel.setForeground(GUIUtilities.ERROR_COLOR);
        // label aucune macro sélectionnée
        noMacroLabel = new JLabel(messageManager.getMessage("ImPro.Image.Macro.Selected.No"));
        noMacroLabel.setFont(GUIUtilities.ERROR_FONT);
        noMacroLabel.setOpaque(false);
        noMacroLabel.setForeground(Color.RED);
        // bouton de validation
        runUserMacrosButton = new JButton(messageManager.getMessage("ImPro.OK"),
                ImProUtils.GUI_UTILITIES.getIcon("ImPro.Ok"));
        runUserMacrosButton.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        runUserMacrosButton.setToolTipText(messageManager.getMessage("ImPro.Image.Macro.Run.Tooltip"));
    }

    /**
     * permet d'enrégistrer une nouvelle macro dans le panel de sélection
     * 
     * @param macro - la macro à enregistrer
     */
    public void registerUserMacro(final AbstractRunnableMacro macro) {
        userMacrosSelector.registerMacro(macro);
    }

    /**
     * permet d'avoir accés au selecteur de macro
     * 
     * @return the userMacrosSelector
     */
    public BrowseRunnableMacroPanel getUserMacrosSelector() {
        return userMacrosSelector;
    }

    /**
     * Retourne une reference sur le ChartManager porté par ImPro
     * 
     * @return
     */
    public ChartManager getChartManager() {
        return ObjectUtils.recoverObject(chartManagerReference);
    }

    /**
     * permet d'avoir accés au bouton de validation
     * 
     * @return the runUserMacrosButton
     */
    public JButton getRunUserMacrosButton() {
        return runUserMacrosButton;
    }

    /**
     * affiche et ajout les composants
     */
    protected void addComponents() {
        // index représentant la taille du panel
        int x = 0;
        int y = 0;
        // selecteur de macro
        GridBagConstraints userMacrosSelectorConstraints = new GridBagConstraints();
        userMacrosSelectorConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The selector takes column 0 and the parameter scroll pane column 1, both on row 0.
        userMacrosSelectorConstraints.gridx = x++;
        userMacrosSelectorConstraints.gridy = y;
        userMacrosSelectorConstraints.weightx = 0.0;
        userMacrosSelectorConstraints.weighty = 0.0;
        userMacrosSelectorConstraints.insets = new Insets(5, 5, 0, 5);
        add(userMacrosSelector, userMacrosSelectorConstraints);

        // ajout du panel central
        JScrollPane parametersPanelScrollPane = new JScrollPane(parametersPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        parametersPanelScrollPane.getHorizontalScrollBar().setOpaque(false);
        parametersPanelScrollPane.getVerticalScrollBar().setOpaque(false);
        parametersPanelScrollPane.getViewport().setOpaque(false);
        parametersPanelScrollPane.setOpaque(false);
        parametersPanelScrollPane.setBorder(null);
        GridBagConstraints parametersPanelConstraints = new GridBagConstraints();
        parametersPanelConstraints.fill = java.awt.GridBagConstraints.BOTH;
        parametersPanelConstraints.gridx = x++;
        parametersPanelConstraints.gridy = y++;
        // 0 is GridBagConstraints.REMAINDER. The scroll pane therefore spans column 1 from row 0
        // down to the last row, beside the button, glue and result rows.
        parametersPanelConstraints.gridheight = 0;
        parametersPanelConstraints.weightx = 1.0;
        parametersPanelConstraints.weighty = 0.0;
        parametersPanelConstraints.anchor = GridBagConstraints.NORTH;
        parametersPanelConstraints.insets = new Insets(10, 5, 0, 5);
        add(parametersPanelScrollPane, parametersPanelConstraints);

        // ajout du bouton
        GridBagConstraints runUserMacrosButtonConstraints = new GridBagConstraints();
        runUserMacrosButtonConstraints.fill = GridBagConstraints.NONE;
        runUserMacrosButtonConstraints.gridx = 0;
        runUserMacrosButtonConstraints.gridy = y++;
        runUserMacrosButtonConstraints.weightx = 0.0;
        runUserMacrosButtonConstraints.weighty = 0.0;
        runUserMacrosButtonConstraints.anchor = GridBagConstraints.WEST;
        // The left inset is 6 plus the width of the selector title in the bold font, which lines
        // the button up past the selector label. A title 80 pixels wide gives an inset of 86.
        runUserMacrosButtonConstraints.insets = new Insets(5, 6
                + (int) FontUtils.measureString(macroSelectorTitle, GUIUtilities.DEFAULT_FONT_BOLD).getWidth(), 0, 5);
        add(runUserMacrosButton, runUserMacrosButtonConstraints);

        // glue remplissant le HORS les espaces prises par le bouton et le label
        GridBagConstraints glue1Constraints = new GridBagConstraints();
        glue1Constraints.fill = java.awt.GridBagConstraints.BOTH;
        glue1Constraints.gridx = 0;
        glue1Constraints.gridy = y++;
        glue1Constraints.weightx = 0.0;
        // The glue on row 2 takes all extra vertical space, so the button stays under the selector
        // and the result label sits at the bottom.
        glue1Constraints.weighty = 1.0;
        add(Box.createGlue(), glue1Constraints);

        // ajout du label resutats potentiellement ko
        GridBagConstraints noResultLabelConstraints = new GridBagConstraints();
        noResultLabelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        noResultLabelConstraints.gridx = 0;
        noResultLabelConstraints.gridy = y++;
        noResultLabelConstraints.weightx = 1.0;
        noResultLabelConstraints.weighty = 0.0;
        // The result label spans every column on the last row.
        noResultLabelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        noResultLabelConstraints.anchor = GridBagConstraints.NORTH;
        noResultLabelConstraints.insets = new Insets(0, 5, 0, 5);
        add(noResultLabel, noResultLabelConstraints);
        // It starts hidden. Only clearErrorMessage or handleBooleanTargetErrorMessage makes it
        // visible, once it has text.
        noResultLabel.setVisible(false);
    }

    /**
     * permet de définir une erreurs lors de l'execution de la macro
     * 
     * @param macroException L'erreur potentiel
     * @param macroKOlabelText Le label affiché à l'utilisateur en cas d'erreur.
     */
    public void setMacroException(final String macroException, final String macroKOlabelText) {
        // This only stores the text. The KO label is shown by the next updateFromMacro, and only
        // when no macro is set.
        this.macroException = macroException;
        macroKOLabel.setText(macroKOlabelText);
    }

    /**
     * set the macro
     * 
     * @param macro - the macro
     */
    public void setMacro(AbstractRunnableMacro macro) {
        // This does not rebuild the view; updateFromMacro must be called afterwards.
        this.macro = macro;
    }

    /**
     * permet de mettre à jour les panels de paramétres en fonction de la macro
     */
    public void updateFromMacro() {
        // Rebuilds the whole parameter area from the current macro. cleanUI must run first,
        // because it reads the previous panels array to detach chart bars and listeners before
        // that array is replaced.
        MacroInteractable<?> parameterMacro;
        // on reinitialise tout
        cleanUI();
        noResultLabel.setText("");

        // Hidden panels and the split checkbox from a previous macro are dropped, so their getters
        // never return stale panels.
        this.hiddenParameterPanel = null;
        this.mapHiddenParameterPanel.clear();
        splitExperimentPanel = null;
        // There are three layouts: no macro (the no-selection label, or the KO label if an error
        // was set), a macro without parameters, and one panel per parameter.
        if (macro == null) {
            if (macroException == null) {
                parametersPanel.add(noMacroLabel);
            } else {
                parametersPanel.add(macroKOLabel);
            }
        } else if ((macro.getParameters() == null) || (macro.getParameters().length == 0)) {
            // macro sans parametre
            parametersPanel.add(noParameterLabel);
        } else {
            // macro avec parametre
            // compteur du nombre de spectreParameter dans la macro
            int numberOfSpectrumParameters = 0;
            // we create the graphic elements
            panels = new AbstractMacroParameterPanel[macro.getParameters().length];
            // The macro name is the prefix of every session key built below.
            String macroName = macro.getMacro();
            boolean hiddenParameters=false;
            int[] indexesParametersToHide = null;
            if (macro instanceof AbstractUserMacro) {
                AbstractUserMacro tmpMacro = (AbstractUserMacro) macro;
                boolean withChartBounds = tmpMacro.isChartBoundsParameters();
                if (withChartBounds) {
                    // Chart listeners are attached only for user macros that take their bounds
                    // from a chart selection, and before any panel is built.
                    initChartListeners();
                }
                hiddenParameters = tmpMacro.isHiddenParameters();
                indexesParametersToHide = tmpMacro.getIndexesParametersToHide();
            }
            
            // panels[i] always matches parameter i. Incompatible parameters leave a null entry, so
            // readers of getPanels must skip nulls.
            for (int i = 0; i < macro.getParameters().length; i++) {
                parameterMacro = macro.getParameters()[i];
                switch (parameterMacro.getExpectedElementType()) {
                    case SCALAR_INT:
                        if (parameterMacro instanceof MacroInteractableSingle<?>) {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableSingle<LongScalarMacroElement> param = (MacroInteractableSingle<LongScalarMacroElement>) parameterMacro;
                        	// A remembered session value is reused only when it has the expected
                        	// type. Otherwise the panel starts from the parameter itself.
                        	Object paramValue = this.getParameterMacroInSession(macroName, param);
                        	if (paramValue != null && paramValue instanceof Long) {
                        		panels[i] = new ScalarLongSingleParameterPanel(applicationId, param, i, (long)paramValue, messageManager);
                        	}
                        	else {
                        		panels[i] = new ScalarLongSingleParameterPanel(applicationId, param, i, messageManager);
                        	}
                        	// The parameter object itself is stored, not a copy of its value. A
                        	// later lookup reads whatever value that object holds at that time.
                        	saveParametersMacroInSession(macroName, param);
                        } else {
                            incompatibleCase(i);
                        }
                        break;
                    case SCALAR_FLOAT:
                        if (parameterMacro instanceof MacroInteractableSingle<?>) {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableSingle<DoubleScalarMacroElement> param = (MacroInteractableSingle<DoubleScalarMacroElement>) parameterMacro;
                        	Object paramValue = this.getParameterMacroInSession(macroName, param);
                        	if (paramValue != null && paramValue instanceof Double) {
                            	panels[i] = new ScalarDoubleSingleParameterPanel(applicationId, param, i, (double)paramValue, messageManager, chartManagerReference);
                        	}
                        	else {
                            	panels[i] = new ScalarDoubleSingleParameterPanel(applicationId, param, i, messageManager, chartManagerReference);
                        	}
                        	saveParametersMacroInSession(macroName, param);
                        } else {
                            incompatibleCase(i);
                        }
                        break;
                    case SCALAR_STRING:
                        if (parameterMacro instanceof MacroInteractableSingle<?>) {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableSingle<StringScalarMacroElement> param = (MacroInteractableSingle<StringScalarMacroElement>) parameterMacro;
                            Object paramValue = this.getParameterMacroInSession(macroName, param);
                        	if ( (paramValue != null) && (paramValue instanceof String) ){
                        		panels[i] = new ScalarStringSingleParameterPanel(applicationId, param, i, (String)paramValue, messageManager);
                        	}
                        	else {
                                panels[i] = new ScalarStringSingleParameterPanel(applicationId, param, i, messageManager);
                        	}
                        	saveParametersMacroInSession(macroName, param);
                        } else {
                            incompatibleCase(i);
                        }
                        break;
                    case SPECTRUM_INT:
                        if (parameterMacro instanceof MacroInteractableSingle<?>) {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableSingle<LongSpectrumMacroElement> param = (MacroInteractableSingle<LongSpectrumMacroElement>) parameterMacro;
                            // Spectrum parameters get no session restore. They are counted to
                            // decide whether the split checkbox is offered.
                            panels[i] = new SpectrumLongSingleParameterPanel(applicationId, operationTreeReference, operationManagerReference,
                                    param, i, messageManager);
                        } else {
                            // Any spectrum parameter that is not a MacroInteractableSingle is cast
                            // to MacroInteractableList.
                            @SuppressWarnings("unchecked")
                            final MacroInteractableList<LongSpectrumMacroElement> param = (MacroInteractableList<LongSpectrumMacroElement>) parameterMacro;
                            panels[i] = new SpectrumLongListParameterPanel(applicationId, operationTreeReference, operationManagerReference,
                                    param, i, messageManager);
                        }
                        numberOfSpectrumParameters++;
                        break;
                    case SPECTRUM_FLOAT:
                        if (parameterMacro instanceof MacroInteractableSingle<?>) {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableSingle<DoubleSpectrumMacroElement> param = (MacroInteractableSingle<DoubleSpectrumMacroElement>) parameterMacro;
                            panels[i] = new SpectrumDoubleSingleParameterPanel(applicationId, operationTreeReference, operationManagerReference,
                                    param, i, messageManager);
                        } else {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableList<DoubleSpectrumMacroElement> param = (MacroInteractableList<DoubleSpectrumMacroElement>) parameterMacro;
                            panels[i] = new SpectrumDoubleListParameterPanel(applicationId, operationTreeReference, operationManagerReference,
                                    param, i, messageManager);
                        }
                        numberOfSpectrumParameters++;
                        break;
                    case SCALAR_BOOLEAN:
                        if (parameterMacro instanceof MacroInteractableSingle<?>) {
                            @SuppressWarnings("unchecked")
                            final MacroInteractableSingle<BooleanScalarMacroElement> param = (MacroInteractableSingle<BooleanScalarMacroElement>) parameterMacro;
                        	Object paramValue = this.getParameterMacroInSession(macroName, param);
                            if (paramValue != null && paramValue instanceof Boolean) {
                            	panels[i] = new BooleanScalarSingleParameterPanel(applicationId, param, i, messageManager, ((Boolean) paramValue).booleanValue());
                            }
                            else if (param.getValue().getValue() != null) {
                                panels[i] = new BooleanScalarSingleParameterPanel(applicationId, param, i, messageManager, param.getValue().getValue().booleanValue());
                            }
                            else {
                                panels[i] = new BooleanScalarSingleParameterPanel(applicationId, param, i, messageManager, true);
                            }
                            saveParametersMacroInSession(macroName, param);
                        } else {
                            // not handled for the moment
                            incompatibleCase(i);
                        }
                        break;
                    default:
                        incompatibleCase(i);
                        break;
                }

                // add the built panel in the parameters panel
                AbstractMacroParameterPanel<?> panel = panels[i];
                // incompatible parameters have no panel, only an error label
                if (panel != null) {
                    panel.setAllBackgrounds(getBackground());
                    parametersPanel.add(panel);
                }
                
                //Optional mode : Hide the selection panel of experiment
                if(hiddenParameters && panel instanceof ATreeSelectionParameterPanel<?> && indexesParametersToHide!=null && indexesParametersToHide.length>0) {
                	for(int index=0; indexesParametersToHide.length>index ; index++) {
                		int indexHide = indexesParametersToHide[index];
                		if(indexHide==i) {
                            this.mapHiddenParameterPanel.put(indexHide, (ATreeSelectionParameterPanel<?>) panel);
                			parametersPanel.remove(panel);
                			break;
                		}
                	}
                }
            }
            // The split checkbox appears only with exactly one spectrum parameter. With two, no
            // checkbox is added and isSplitExperimentActivated returns false.
            if (isSplitExperimentEnabled() && numberOfSpectrumParameters == 1) {
                splitExperimentPanel = new CheckBoxExperimentPanel(
                        messageManager.getMessage("ImPro.Image.Macro.User.Split.Label"),
                        messageManager.getMessage("ImPro.Image.Macro.User.Split.Tooltip"), false);
                parametersPanel.add(splitExperimentPanel);
            }
        }
        // This also sets the "no result" text when the new macro declares no results.
        clearErrorMessage();
        noResultLabel.revalidate();
        parametersPanel.revalidate();
        revalidate();
        parametersPanel.revalidate();
        repaint();
    }
    
    
    /**
     * Builds the key as macro name, '_' and parameter short name; "Fit" with "Width" gives
     * "Fit_Width". Returns null for null arguments, an unknown key, a null value, or a non-scalar
     * element type.
     */
    private Object getParameterMacroInSession(String macroName, MacroInteractable<?>parameterMacro) {
    	Object value = null;
    	
        if (macroName != null && parameterMacro != null ) {
        	String key = macroName+MACRO_PARAMETERS_SEPARATOR+parameterMacro.getDisplayShortName();
        	
            if (macrosSessionParametersMap.containsKey( key)) {
            	MacroInteractable<?> parameter = macrosSessionParametersMap.get( key);
            	if ( parameter != null ) { 
            		// Stored values are expected to be DefaultMacroElement subclasses whose class
            		// matches the expected element type.
            		DefaultMacroElement<?> macroElt = (DefaultMacroElement<?>) (parameter.getValue());
            		if (macroElt != null ) {
            			switch (parameter.getExpectedElementType()) {
            			case SCALAR_INT:
                            LongScalarMacroElement valueLongElemnt = (LongScalarMacroElement) macroElt;
                            value = valueLongElemnt.getValue();
            				break;
            			case SCALAR_FLOAT:
                            DoubleScalarMacroElement valueDoubleElemnt = (DoubleScalarMacroElement) macroElt;
                            value = valueDoubleElemnt.getValue();
            				break;
            			case SCALAR_STRING:
                            StringScalarMacroElement valueStringElemnt = (StringScalarMacroElement) macroElt;
                            value = valueStringElemnt.getValue();
            				break;
            			case SCALAR_BOOLEAN:
                            BooleanScalarMacroElement valueBoolElemnt = (BooleanScalarMacroElement) macroElt;
                            value = valueBoolElemnt.getValue();
            				break;
                        default:
                            break;
	            			
            			}
            		}
            	}		
            }
        	
        }
    	return value;
    }

    /**
     * A later save under the same key replaces the earlier parameter object.
     */
    protected void saveParametersMacroInSession(String macroName, MacroInteractable<?> parameterMacro) {
    	
    	if (macroName != null && parameterMacro != null ) {
        	String key = macroName+MACRO_PARAMETERS_SEPARATOR+parameterMacro.getDisplayShortName();
        	macrosSessionParametersMap.put(key, parameterMacro);
    	}
    	
    }

    /**
     * No panel is kept for parameter i; an error label naming the application takes its place in
     * the layout.
     */
    protected void incompatibleCase(int i) {
        panels[i] = null;
        String koMessage = String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.Incompatible"), applicationName);
        JLabel koLabel = new JLabel(koMessage);
        koLabel.setFont(GUIUtilities.ERROR_FONT);
        koLabel.setOpaque(false);
        koLabel.setForeground(GUIUtilities.ERROR_COLOR);
        parametersPanel.add(koLabel);
    }

    /**
     * Permet de netoyer l'interface graphique de cette vue
     */
    public void cleanUI() {
        // Panels are detached from the charts before the array is set to null, since the
        // unregistering code walks that array.
        parametersPanel.removeAll();
        unRegisterAllPropertyChangeListeners(this.panels);
        unRegisterAllChartListeners();
        panels = null;
    }

    /**
     * permet de nettoyer les messages d'erreurs
     */
    public void clearErrorMessage() {
        noResultLabel.setText("");
        // The message appears only for a macro that declares no results. With no macro the text
        // stays empty and the label is hidden.
        if ((macro != null) && ((macro.getResults() == null) || (macro.getResults().length == 0))) {
            noResultLabel.setText(messageManager.getMessage("ImPro.Image.Macro.Result.No"));
        }
        noResultLabel.setVisible(!noResultLabel.getText().isEmpty());
    }

    /**
     * permet de rafraichir le panel central
     */
    public void refreshCenterPanel() {
        parametersPanel.revalidate();
    }

    /**
     * @return the panels
     */
    public AbstractMacroParameterPanel<?>[] getPanels() {
        return panels;
    }

    /**
     * Permet d'avoir accés à la liste des panels contenant les arbres de sélections d'image.
     * 
     * @return
     */
    public List<ATreeSelectionParameterPanel<?>> getTreeSelectionParameterPanelList() {
        // Never returns null. The list is empty when no panels exist, and null entries are
        // skipped.
        List<ATreeSelectionParameterPanel<?>> result = new ArrayList<ATreeSelectionParameterPanel<?>>();
        if (panels != null) {
            for (AbstractMacroParameterPanel<?> macroParamPanel : panels) {
                if (macroParamPanel instanceof ATreeSelectionParameterPanel<?>) {
                    result.add((ATreeSelectionParameterPanel<?>) macroParamPanel);
                }
            }
        }
        return result;
    }

    /**
     * Permet d'afficher un message d'erreur relatif à une cible booleenne non valide.
     * 
     * @param message
     */
    public void handleBooleanTargetErrorMessage(final String message) {
        // The message stays until the next clearErrorMessage, which updateFromMacro calls.
        noResultLabel.setText(message);
        noResultLabel.setVisible(true);
        noResultLabel.revalidate();
        revalidate();
    }

    /**
     * Est appelé lors d'une exception portant sur la cible booleenne donnée à l'operation
     * 
     * @param e
     */
    public void handleBooleanTargetException(final Exception e) {
        handleBooleanTargetErrorMessage(e.getMessage());
    }

    /**
     * Indique si les parametres spectres uniques doivent être cachés. remarque : ces parametres (s'ils sont cachés) sont
     * automatiquement ajoutés dans les données brutes de l'operation. Par defaut false
     * 
     * @return
     */
    public boolean isHideUniqueSpectrumParameter() {
        return hideUniqueSpectrumParameter;
    }

    /**
     * Permet de definir si les parametres spectres uniques doivent être cachés. remarque : ces parametres (s'ils sont
     * cachés) sont automatiquement ajoutés dans les données brutes de l'operation.
     * 
     * @param hideUniqueSpectrumParameter
     */
    public void setHideUniqueSpectrumParameter(boolean hideUniqueSpectrumParameter) {
        this.hideUniqueSpectrumParameter = hideUniqueSpectrumParameter;
        // Changing this setting rebuilds the view at once.
        updateFromMacro();
    }

    /**
     * @return le panel de paramétre caché
     */
    public ATreeSelectionParameterPanel<?> getHiddenParameterPanel() {
        return hiddenParameterPanel;
    }

    public Map<Integer, ATreeSelectionParameterPanel<?>> getMapHiddenParameterPanel(){
    	return this.mapHiddenParameterPanel;
    }
    /**
     * Permet de savoir si l'utilisateur a activé ou non le mode d'execution dissocié de la macro. N'est significatif que
     * si cette fonctionalité est activée via la méthode
     * {@link #setSplitExperimentEnabled(boolean)}
     * 
     * @return
     * @see #setSplitExperimentEnabled(boolean)
     * @see #isSplitExperimentEnabled()
     */
    public boolean isSplitExperimentActivated() {
        // Returns false when no checkbox was built, that is, when splitting is disabled or the
        // macro does not have exactly one spectrum parameter.
        return splitExperimentPanel == null ? false : splitExperimentPanel.isSplit();
    }

    /**
     * Definit l'activation d'un comportement où, si l'expérience contient plusieurs aquisitions d'un même parametre
     * (ex. ici spectreParameter), la macro peut
     * etre executé indépendamment pour chaque aquisition
     * 
     * @param enabled
     */
    public void setSplitExperimentEnabled(final boolean enabled) {
        // This takes effect only at the next updateFromMacro.
        enableSplitExperiment = enabled;
    }

    /**
     * @return the enableSplitExperiment
     * @see #setSplitExperimentEnabled(boolean)
     */
    public boolean isSplitExperimentEnabled() {
        return enableSplitExperiment;
    }

    /**
     * Permet de retirer tout les propertyChangelisteners stockés auparavant dans le ChartManager
     * 
     * @param panels
     */
    private void unRegisterAllPropertyChangeListeners(final AbstractMacroParameterPanel<?>[] panels) {
        if (panels != null) {
            // Nothing is removed when the chart manager is unreachable. Otherwise bars are cleared
            // per panel, then every property listener on the manager is removed, including
            // listeners this view did not add.
            ChartManager chartManager = getChartManager();
            if (chartManager != null) {
                for (AbstractMacroParameterPanel<?> macroParamPanel : panels) {
                    // doivent etre retiré un à un si il sont liés à une charte
                    removeAllBarsInCharts(chartManager, macroParamPanel);
                }
                // puis on retire tous les listeners restants
                chartManager.removeAllPropertyChangeListeners();
            }
        }
    }

    /**
     * Permet d'enlever une selection dans une des chartes à partir d'un panel
     * 
     * @param chartManager
     * @param macroParamPanel
     */
    private void removeAllBarsInCharts(final ChartManager chartManager, final AbstractMacroParameterPanel<?> macroParamPanel) {
        if (macroParamPanel != null) {
            if (macroParamPanel instanceof ScalarDoubleSingleParameterPanel) {
                ScalarDoubleSingleParameterPanel panel = (ScalarDoubleSingleParameterPanel) macroParamPanel;
                String displayName = panel.getDisplayNameParameter();
                // Only scalar double panels whose display name contains "Min" or "Max"
                // (case-sensitive) get a null notification, which clears their bar.
                if ((displayName != null) && ((displayName.contains("Min")) || (displayName.contains("Max")))) {
                    chartManager.notifyAllListeners(displayName, null);
                }
            }
        }
    }

    /**
     * Permet de faire apparaitres les 2 barres pour chaque chartes à chaque ajout ou update
     */
    public void initChartListeners() {
        ChartManager chartManager = getChartManager();
        if (chartManager != null) {
            // Each chart becomes a property listener of the manager and gets a selection area, so
            // bound panels can draw bars and a selection can set the bounds.
            for (DataTransformationChart chart : chartManager.getAllCharts()) {
                chartManager.addPropertyChangeListener(chart);
                // listener on the selection intervall
                chart.setUseSelectionArea(true);
                chart.addChartViewerListener(paramSelectChartViewerListener);

            }
        }
    }

    /**
     * Permet d'enlever les listeners sur les ChartViewer
     */
    public void unRegisterAllChartListeners() {
        ChartManager chartManager = getChartManager();
        if (chartManager != null) {
            for (DataTransformationChart chart : chartManager.getAllCharts()) {
                // listener on the selection intervall
                chart.setUseSelectionArea(false);
                chart.removeChartViewerListener(paramSelectChartViewerListener);
            }
        }
    }

    /**
     * Ecoute les sélections dans les chartes pour mettre à jour les bornes min et max de la macro
     * 
     */
    private class ParamSelectChartViewerListener implements IChartViewerListener {

        @Override
        public void chartViewerChanged(ChartViewerEvent event) {
            // Only plain selection events with no concerned data and no view id are handled.
            if (event != null && event.getReason() == ChartViewerEvent.Reason.SELECTION && event.getConcernedData() == null
                    && event.getViewId() == null) {
                final double[] coordinates = event.getSelectedPoint();
                // A selection point must have 6 values. The first two, both non-negative, are
                // taken as the min and max bounds; [1.5, 3.0, …] gives min 1.5 and max 3.0.
                if (coordinates != null && coordinates.length == 6 && coordinates[0] >= 0 && coordinates[1] >= 0) {
                    String name1 = null;
                    String name2 = null;

                    if (macro instanceof AbstractUserMacro) {
                        final AbstractUserMacro tmpMacro = (AbstractUserMacro) macro;
                        if (tmpMacro.isChartBoundsParameters()) {
                            MacroInteractable<?> parameter = tmpMacro.getMinBoundParameter();
                            name1 = parameter.getDisplayName();
                            // The macro parameters are updated even when the chart manager is gone
                            // and no text field can be refreshed.
                            tmpMacro.updateMacroInteractable(parameter, coordinates[0], null);
                            parameter = tmpMacro.getMaxBoundParameter();
                            name2 = parameter.getDisplayName();
                            tmpMacro.updateMacroInteractable(parameter, coordinates[1], null);
                        }
                    }
                    final ChartManager chartManager = getChartManager();
                    if (chartManager != null) {
                        final AbstractMacroParameterPanel<?>[] toCheck = getPanels();
                        if (toCheck != null) {
                            boolean updateName1 = false;
                            boolean updateName2 = false;
                            for (int i = 0; i < toCheck.length; i++) {
                                if (toCheck[i] instanceof ScalarDoubleSingleParameterPanel) {
                                    ScalarDoubleSingleParameterPanel panel = (ScalarDoubleSingleParameterPanel) toCheck[i];
                                    final String displayName = panel.getDisplayNameParameter();

                                    // For a macro without chart bounds, both names stay null, so
                                    // no text field is updated.
                                    if (displayName.equals(name1)) {
                                        panel.updateJtextfieldWithParameterValue(coordinates[0]);
                                        updateName1 = true;
                                    } else if (displayName.equals(name2)) {
                                        panel.updateJtextfieldWithParameterValue(coordinates[1]);
                                        updateName2 = true;
                                    }
                                }
                                // The loop stops once both bound panels have been refreshed.
                                if (updateName1 && updateName2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    // ////////////////////////////////////
    // ///// INNER CLASSES //////////
    // ////////////////////////////////////
    /**
     * Panel utilisé à l'affichage afin de permettre à l'utilisateur de choisir ou non le mode d'execution dissocié de
     * la macro.
     * 
     */
    protected class CheckBoxExperimentPanel extends JPanel {

        private static final long serialVersionUID = -6894932021422792936L;
        /** checkbox */
        protected final JCheckBox checkBox;
        /** label */
        protected final JLabel label;

        /**
         * Constructeur de CheckBoxExperimentPanel
         * 
         * @param labelIntitule label du composant graphique
         * @param checkboxTooltip
         * @param defaultValue valeur par défaut
         */
        public CheckBoxExperimentPanel(String labelIntitule, String checkboxTooltip, boolean defaultValue) {
            super();

            this.checkBox = new JCheckBox();
            this.checkBox.setToolTipText(checkboxTooltip);
            // The default passed by updateFromMacro is false, so splitting is off until the user
            // ticks the box.
            this.checkBox.setSelected(defaultValue);
            this.checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            this.label = new JLabel(labelIntitule);
            this.label.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
            this.label.setHorizontalAlignment(SwingConstants.CENTER);
            layoutComponents();
        }

        /**
         * Intégre les Jcomposants dans ce panel
         */
        private void layoutComponents() {
            this.setLayout(new BorderLayout());
            this.add(this.label, BorderLayout.NORTH);
            this.add(this.checkBox, BorderLayout.CENTER);

        }

        /**
         * Permet de savoir si l'utilisateur a activé ou non le mode d'execution dissocié de la macro.
         * 
         * @return
         */
        public boolean isSplit() {
            return this.checkBox.isSelected();
        }
    }

}
