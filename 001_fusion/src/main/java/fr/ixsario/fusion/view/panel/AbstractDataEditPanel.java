package fr.ixsario.fusion.view.panel;

import fr.ixsario.cdma.box.util.comparator.StringListComparator;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.util.ILimitedDigits;
import fr.ixsario.fusion.view.component.AStateFocusTextField;
import fr.ixsario.fusion.view.component.EditCheckBox;
import fr.ixsario.fusion.view.component.IReversableField;
import fr.ixsario.fusion.view.component.ReversableNumberTextField;
import fr.ixsario.fusion.view.component.ReversableTextField;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.fusion.view.component.StateFocusTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.text.DocumentNumber;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * An abstract class that generates a panel containing all user-interfaces
 * needed to edit the data of a data manager. The panel is built by detecting
 * the data manager's getters and setters.
 */
public abstract class AbstractDataEditPanel<T> extends JPanel implements ActionListener, ILimitedDigits {

    private static final long serialVersionUID = -3824007336079201817L;

    private static final String GET_DIGITS_FOR = "getDigitsFor";
    private static final String SET_DIGITS_FOR = "setDigitsFor";
    private static final String SET = "set";
    private static final String EDITABLE = "Editable";
    private static final String GET = "get";
    private static final String REAL_GET = "realGet";
    private static final String CUSTOM_GET = "customGet";
    private static final String IS = "is";

    private static final String ZERO = "0";
    private static final String NAN = "NaN";

    private static final String TITLE = "Title";
    private static final String EFFECTIVE = "effective";
    private static final String REAL = "real";
    private static final String ALLOWED = "Allowed";
    private static final String STATE = "State";

    protected static final Insets DEFAULT_INSETS = new Insets(5, 5, 5, 5);

    /**
     * Names handed to the StringListComparator that orders the setter map and the three field
     * maps, so rows and field iteration share one order.
     */
    protected static final List<String> SORTED_CONTEXT_DATA = Arrays.asList(new String[] { "X0", "Z0", "PixelSize",
            "XBin", "ZBin", "EncoderDelta", "Delta0", "Gamma0", "DetectorBias", "DetectorBasedUncertainty",
            "WaveLength", "DetectorGain", "ExposureTime", "ShutterCloseDelay", "Distance", "FirstXChannel",
            "LastXChannel", "FirstYChannel", "LastYChannel", "XPositions", "YPositions", "SliceScale", "Slices",
            "Sweeps", "HighEnergy", "LowEnergy", "PassEnergy", "EnergyStep", "EnergyScale", "Dark", "StepTime",
            "LensMode", "AcquisitionMode", "MiList" });

    protected T dataManager;
    protected Class<?> managerClass;
    protected boolean autoUpdateDigits;

    /**
     * Every map is keyed by the bare property name left after the prefix or suffix is stripped:
     * setX0, getX0, realGetX0, customGetX0, getDigitsForX0, setDigitsForX0, setX0Editable and
     * isX0Editable all file under "X0".
     */
    protected final Map<String, Method> setters, getters, originalGetters, customGetters, digitsGetters, digitsSetters,
            activators, activated;
    protected final Map<String, IReversableField> editValueFields;
    protected final Map<String, AStateFocusTextField> oriValueFields, effectiveValueFields;
    protected final Map<String, EditCheckBox> checkBoxes;
    protected MessageManager messageManager;
    protected volatile boolean duringDataSending;
    protected JLabel nameLabel, originalValueLabel, customValueLabel, overrideLabel, effectiveValueLabel;
    protected final StringListComparator comparator;
    protected final Collection<String> visibleData;

    /**
     * Passing no visible names, or only nulls, keeps every detected property; passing some keeps
     * only those exact names.
     */
    public AbstractDataEditPanel(T dataManager, MessageManager messageManager, String... visibleData) {
        super(new GridBagLayout());
        this.dataManager = dataManager;
        if (dataManager == null) {
            managerClass = null;
        } else {
            managerClass = dataManager.getClass();
        }
        this.messageManager = messageManager;
        autoUpdateDigits = false;
        comparator = new StringListComparator(SORTED_CONTEXT_DATA);
        setters = new TreeMap<String, Method>(comparator);
        getters = new HashMap<String, Method>();
        originalGetters = new HashMap<String, Method>();
        customGetters = new HashMap<String, Method>();
        digitsGetters = new HashMap<String, Method>();
        digitsSetters = new HashMap<String, Method>();
        activators = new HashMap<String, Method>();
        activated = new HashMap<String, Method>();
        editValueFields = new TreeMap<String, IReversableField>(comparator);
        oriValueFields = new TreeMap<String, AStateFocusTextField>(comparator);
        effectiveValueFields = new TreeMap<String, AStateFocusTextField>(comparator);
        checkBoxes = new HashMap<String, EditCheckBox>();
        this.visibleData = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        // Null names are dropped here because the set is backed by a ConcurrentHashMap, which
        // rejects null keys.
        if (visibleData != null) {
            for (String property : visibleData) {
                if (property != null) {
                    this.visibleData.add(property);
                }
            }
        }
        // Bean analysis must come first: initComponents builds one row per entry of the setter map
        // it fills.
        analyzeBean();
        initComponents();
    }

    /**
     * Returns the package where to search translation
     * 
     * @return A {@link String}
     */
    protected abstract String getPackage();

    /**
     * Read-Only access to the data manager
     * 
     * @return The data manager
     */
    public T getDataManager() {
        return dataManager;
    }

    /**
     * Returns whether digits should automatically be updated, when editing data
     * 
     * @return A <code>boolean</code>
     */
    public boolean isAutoUpdateDigits() {
        return autoUpdateDigits;
    }

    /**
     * Sets whether digits should automatically be updated, when editing data
     * 
     * @param autoUpdateDigits The <code>boolean</code> to set
     */
    public void setAutoUpdateDigits(boolean autoUpdateDigits) {
        this.autoUpdateDigits = autoUpdateDigits;
    }

    /**
     * An empty visible set means "show all", so a method is dropped only when a filter exists and
     * does not name it.
     */
    protected void putMethod(String name, Method method, Map<String, Method> map) {
        if (visibleData.isEmpty() || visibleData.contains(name)) {
            map.put(name, method);
        }
    }

    /**
     * Analyze bean to detect methods
     */
    protected void analyzeBean() {
        // Only methods declared by the manager's own class are scanned, never inherited ones; a
        // null manager leaves every map empty and the panel shows only its header row.
        if (managerClass != null) {
            Class<?>[] parameters;
            for (Method method : managerClass.getDeclaredMethods()) {
                parameters = method.getParameterTypes();
                if (method.getName().startsWith(SET)) {
                    // The digits setter and the Editable setter are tested before the generic
                    // setter so that setDigitsForX0 or setX0Editable are never taken for a
                    // property named "DigitsForX0" or "X0Editable".
                    if (method.getName().startsWith(SET_DIGITS_FOR)) {
                        putMethod(method.getName().substring(SET_DIGITS_FOR.length()), method, digitsSetters);
                    } else if (method.getName().endsWith(EDITABLE)) {
                        putMethod(method.getName().substring(SET.length(), method.getName().length()
                                - EDITABLE.length()), method, activators);
                    } else if (parameters.length == 1) {
                        Class<?> toTest = parameters[0];
                        if (ObjectUtils.isNumberClass(toTest) || String.class.equals(toTest)) {
                            putMethod(method.getName().substring(SET.length()), method, setters);
                        } // end if (ObjectUtils.isNumberClass(toTest) ||
                          // String.class.equals(toTest))
                    } // end if (parameters.length == 1)
                } else if (method.getName().startsWith(GET) && (parameters.length == 0)) {
                    // A getDigitsFor method that does not return a primitive byte falls through to
                    // the plain getters under a "DigitsFor..." key.
                    if (method.getName().startsWith(GET_DIGITS_FOR) && (byte.class.equals(method.getReturnType()))) {
                        putMethod(method.getName().substring(GET_DIGITS_FOR.length()), method, digitsGetters);
                    } else {
                        putMethod(method.getName().substring(GET.length()), method, getters);
                    }
                } else if (method.getName().startsWith(REAL_GET) && (parameters.length == 0)) {
                    putMethod(method.getName().substring(REAL_GET.length()), method, originalGetters);
                } else if (method.getName().startsWith(CUSTOM_GET) && (parameters.length == 0)) {
                    putMethod(method.getName().substring(CUSTOM_GET.length()), method, customGetters);
                } else if (method.getName().startsWith(IS) && method.getName().endsWith(EDITABLE)) {
                    putMethod(method.getName().substring(IS.length(), method.getName().length() - EDITABLE.length()),
                            method, activated);
                }
            } // end for (Method method : managerClass.getDeclaredMethods())

        } // end if (managerClass != null)
        // Sort Getters
        List<String> tempList = new ArrayList<String>(getters.size());
        tempList.addAll(getters.keySet());
        Collections.sort(tempList, comparator);
        tempList.addAll(getters.keySet());
        // Sort Original Getters
        tempList.clear();
        tempList.addAll(originalGetters.keySet());
        Collections.sort(tempList, comparator);
    }

    /**
     * Computes the preferred format to use in <code>textField</code>.
     * 
     * @param property The property for which we work
     * @param textField The {@link StateFocusNumberTextField}
     * @return A {@link String}
     */
    public String getPreferredFormat(String property, StateFocusNumberTextField textField) {
        // Precision is pushed into the field only for fields that accept floating values; integer
        // fields keep their own setting.
        if ((textField != null) && (((DocumentNumber) textField.getDocument()).isAllowFloatValues())) {
            textField.setPrecisionValue(extractDigits(digitsGetters.get(property)));
        }
        return FusionUtils.getPreferredFormat(textField);
    }

    /**
     * Updates a {@link AStateFocusTextField}.
     * 
     * @param property The property for which we update the field;
     * @param textField The {@link AStateFocusTextField} to update;
     * @param useZeroAsDefault Whether to use 0 as default value when no other
     *            available;
     * @param setErrorForNoValue Whether to set error state when no value
     *            available;
     * @param format Whether to format value;
     * @param readMethods The getters that may be used to get value;
     */
    protected void updateTextField(String property, AStateFocusTextField textField, boolean useZeroAsDefault,
            boolean setErrorForNoValue, boolean format, Method... readMethods) {
        // A null field makes the whole update a no-op, which lets callers pass a map lookup that
        // may miss.
        if (textField != null) {
            boolean shouldSend = false;
            String value = null;
            if (readMethods != null) {
                // The read methods are tried in the given order and the first non-null result
                // wins, so the caller's order sets the priority.
                for (Method readMethod : readMethods) {
                    value = getValue(property, readMethod, textField, format);
                    if (value != null) {
                        // A value found for an editable field is written back through its setter
                        // at the end, so a refresh also re-applies the shown value to the manager.
                        shouldSend = textField instanceof IReversableField;
                        break;
                    }
                }
            }
            if (value == null) {
                if (useZeroAsDefault) {
                    value = ZERO;
                }
            }
            else {
                value = value.trim();
                // Blank text and "NaN" in any case count as no value; with the zero default they
                // show "0", otherwise the field is cleared or set to error.
                if (value.isEmpty() || NAN.equalsIgnoreCase(value)) {
                    if (useZeroAsDefault) {
                        value = ZERO;
                    }
                    else {
                        value = null;
                    }
                }
            }
            // Reached when nothing was read and no zero default applies: error state when the
            // caller demands a value, an empty field otherwise.
            if (value == null) {
                if (setErrorForNoValue) {
                    textField.setError();
                }
                else {
                    textField.clear();
                }
            }
            else {
                // Fields of other types receive no value here but are still revalidated.
                if (textField instanceof StateFocusNumberTextField) {
                    ((StateFocusNumberTextField) textField).setNumberValue(value);
                }
                else if (textField instanceof StateFocusTextField) {
                    ((StateFocusTextField) textField).setValidValue(value);
                }
            }
            textField.revalidate();
            // No write-back happens when every read method failed, even if a zero default was
            // displayed.
            if (shouldSend) {
                sendData((IReversableField) textField, false);
            }
        } // end if (textField != null)
    }

    /**
     * Returns the String value for a property using a {@link Method}. The
     * reading method should be a getter or have same behavior.
     * 
     * @param property The concerned property;
     * @param readMethod The {@link Method} to read value;
     * @param textField The concerned {@link AStateFocusTextField}. Needed if we
     *            read a number value and that we have to format it;
     * @param format Whether to format value;
     * @return A {@link String}
     */
    protected String getValue(String property, Method readMethod, AStateFocusTextField textField, boolean format) {
        // Returns null when there is no read method or the call throws, which makes
        // updateTextField try its next read method.
        String value = null;
        if (readMethod != null) {
            try {
                // The result is typed by its runtime value: Double and Float are formatted,
                // anything else uses toString, and null becomes "NaN", which updateTextField then
                // treats as no value.
                Object tmp = getValueAt(readMethod.invoke(dataManager));
                if (tmp instanceof Double) {
                    Double doubleTmp = (Double) tmp;
                    // Both 0.0 and -0.0 compare equal to 0 and show as "0" without formatting; NaN
                    // and every non-zero value go through the preferred format when one applies.
                    if (doubleTmp.isNaN() || (doubleTmp != 0)) {
                        try {
                            if (format && (textField instanceof StateFocusNumberTextField)) {
                                value = Format.format(getPreferredFormat(property,
                                        (StateFocusNumberTextField) textField), doubleTmp);
                            } // end if (format && (textField instanceof
                              // StateFocusNumberTextField))
                            else {
                                value = String.valueOf(doubleTmp);
                            } // end else we should not or we cannot format
                              // (not a number text field)
                        } // end try to format
                        catch (Exception e) {
                            value = String.valueOf(doubleTmp);
                        } // end catch (Exception e)
                    } // end if value is not zero
                    else {
                        value = ZERO;
                    } // end else value is zero
                } // end if (tmp instanceof Double)
                else if (tmp instanceof Float) {
                    Float floatTmp = (Float) tmp;
                    if (floatTmp.isNaN() || (floatTmp != 0)) {
                        try {
                            if (format && (textField instanceof StateFocusNumberTextField)) {
                                value = Format.format(getPreferredFormat(property,
                                        (StateFocusNumberTextField) textField), floatTmp);
                            } // end if (format && (textField instanceof
                              // StateFocusNumberTextField))
                            else {
                                value = String.valueOf(floatTmp);
                            } // end else we should not or we cannot format
                              // (not a number text field)
                        } // end try to format
                        catch (Exception e) {
                            value = String.valueOf(floatTmp);
                        } // end catch (Exception e)
                    } // end if value is not zero
                    else {
                        value = ZERO;
                    } // end else value is zero
                } // end else if (tmp instanceof Float)
                else { // this case may contain a number type that is not double
                       // nor float
                    value = toStringWithNaN(tmp);
                } // end else tmp is not a Double nor a Float
            } // end try to extract value
            catch (Exception e) {
                e.printStackTrace();
                value = null;
            }// end catch (Exception e)
        }// end if (readMethod != null)
        return value;
    }

    /**
     * Returns the value to show for what a getter returned.
     * 
     * @param value The value the getter returned
     * @return An {@link Object}
     */
    protected Object getValueAt(Object value) {
        return value;
    }

    /**
     * Does the same thing as {@link String#valueOf(Object)}, except when
     * <code>value == null</code> where it returns "NaN".
     * 
     * @param value The object that needs to be converted to {@link String}
     * 
     * @return The {@link String}: "NaN" if <code>value == null</code>,
     *         {@link Object#toString()} otherwise.
     */
    protected String toStringWithNaN(Object value) {
        // "NaN" is used so that a null read is handled like an unreadable number downstream.
        return (value == null ? NAN : value.toString());
    }

    /**
     * Returns whether the property can be negative
     * 
     * @param property The concerned property
     * @return A <code>boolean</code>.
     */
    protected boolean isAllowNegativeValues(String property) {
        // Default for every property; subclasses may override it to forbid negatives in the edit
        // field.
        return true;
    }

    /**
     * Initializes the {@link Component}s and the layout
     */
    protected void initComponents() {
        int line;
        GridBagConstraints nameLabelConstraints, originalValueLabelConstraints, customValueLabelConstraints,
                overrideLabelConstraints, effectiveValueLabelConstraints;
        duringDataSending = false;
        // Row 0 holds the column titles; grid columns are 0 name, 1 original value, 2 edit field
        // (the only one with horizontal weight), 3 override box, 4 effective value.
        line = 0;
        // name label
        nameLabel = generateTitleLabel(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Property.Name"),
                JLabel.RIGHT);
        nameLabelConstraints = generateConstraints(0, line, 0);
        add(nameLabel, nameLabelConstraints);
        // original value label
        originalValueLabel = generateTitleLabel(messageManager
                .getMessage("fr.ixsario.fusion.view.data.meta.Ori.Tooltip"));
        originalValueLabelConstraints = generateConstraints(1, line, 0);
        add(originalValueLabel, originalValueLabelConstraints);
        // custom value label
        customValueLabel = generateTitleLabel(messageManager
                .getMessage("fr.ixsario.fusion.view.data.meta.Custom.Tooltip"));
        customValueLabelConstraints = generateConstraints(2, line, 1);
        add(customValueLabel, customValueLabelConstraints);
        // override label
        overrideLabel = generateTitleLabel(messageManager
                .getMessage("fr.ixsario.fusion.view.data.meta.Edition.Enable"));
        overrideLabelConstraints = generateConstraints(3, line, 0);
        add(overrideLabel, overrideLabelConstraints);
        // effective value label
        effectiveValueLabel = generateTitleLabel(messageManager
                .getMessage("fr.ixsario.fusion.view.data.meta.Effective.Tooltip"));
        effectiveValueLabelConstraints = generateConstraints(4, line, 0);
        add(effectiveValueLabel, effectiveValueLabelConstraints);
        line++;
        // one line per settable property
        for (String property : setters.keySet()) {
            // The title key is the package prefix glued directly to the property name, so
            // getPackage must end with its own separator.
            String displayNameKey = getPackage() + property;
            String displayName = messageManager.getMessage(displayNameKey);
            // The message manager handing back the key itself means no title exists, and such a
            // property gets no row, fields or checkbox.
            if (displayNameKey.equals(displayName)) {
                continue; // do not display properties if no title for them
            }
            Method fieldMethod = setters.get(property);
            Method readMethod = getters.get(property);
            GridBagConstraints labelConstraints = generateConstraints(0, line, 0),
                    fieldConstraints = generateConstraints(2, line, 1),
                    checkboxConstraints = generateConstraints(3, line, 0),
                    effectiveTextFieldConstraints = generateConstraints(4, line, 0);
            JLabel label = GUIUtilities.createNameLabel(displayName, JLabel.RIGHT);
            label.setName(property + TITLE);
            add(label, labelConstraints);
            // Integer-like parameter types get a field without floating values; every other
            // non-String number type gets a floating field.
            Class<?> toTest = fieldMethod.getParameterTypes()[0];
            final IReversableField textField;
            boolean numberCase;
            if (String.class.equals(toTest)) {
                ReversableTextField field = new ReversableTextField(messageManager);
                field.setErrorBackground(Color.WHITE);
                field.setNoValueBackground(Color.WHITE);
                field.setNoValueText("");
                textField = field;
                numberCase = false;
            } // end if (String.class.equals(toTest))
            else if (Byte.class.equals(toTest) || byte.class.equals(toTest) || Short.class.equals(toTest)
                    || short.class.equals(toTest) || Integer.class.equals(toTest) || int.class.equals(toTest)
                    || Long.class.equals(toTest) || long.class.equals(toTest)) {
                textField = new ReversableNumberTextField(false, false, isAllowNegativeValues(property), messageManager);
                numberCase = true;
            } // end else if integer type
            else {
                textField = new ReversableNumberTextField(true, true, isAllowNegativeValues(property), messageManager);
                numberCase = true;
            } // end else
            // The field is stored before it is updated so the write-back in updateTextField finds
            // it through the setter map by name.
            editValueFields.put(property, textField);
            AStateFocusTextField field = (AStateFocusTextField) textField;
            field.setColumns(15);
            field.setHorizontalAlignment(SwingConstants.RIGHT);
            // The field name must equal the property key: sendData looks up the setter with
            // field.getName().
            field.setName(property);
            // Numbers start at "0" when unreadable and are formatted; text fields start empty.
            // Both show the error state when nothing can be read.
            updateTextField(property, field, numberCase, true, numberCase, readMethod);
            // The listener is added after the initial fill so filling the field does not fire an
            // action.
            field.addActionListener(this);
            add(field, fieldConstraints);

            Method digitsMethod = digitsGetters.get(property);

            // init effective value field
            final AStateFocusTextField effectiveTextField = generateOriTextField(property, EFFECTIVE, fieldMethod,
                    digitsMethod);
            effectiveTextField.setHorizontalAlignment(SwingConstants.LEFT);
            effectiveValueFields.put(property, effectiveTextField);
            // The effective field has no zero default; a missing number shows as an error, missing
            // text as empty.
            updateTextField(property, effectiveTextField, false, numberCase, numberCase, readMethod);
            add(effectiveTextField, effectiveTextFieldConstraints);

            // init original value field
            Method readOriMethod = originalGetters.get(property);
            // The original-value column stays empty for properties without a realGet method, and
            // only those properties get an entry in oriValueFields.
            if (readOriMethod != null) {
                AStateFocusTextField oriTextField = generateOriTextField(property, REAL, fieldMethod, digitsMethod);
                oriValueFields.put(property, oriTextField);
                // Original values never show an error and never default to zero, so a missing scan
                // value just leaves the cell blank.
                updateTextField(property, oriTextField, false, false, numberCase, readOriMethod);
                add(oriTextField, generateConstraints(1, line, 0));
            }

            // init override checkbox
            final EditCheckBox checkBox = new EditCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            // The "Allowed" suffix is stripped again in sendData(EditCheckBox) to find the
            // property, so the two must stay in step.
            checkBox.setName(property + ALLOWED);
            checkBox.setSelected(false);
            checkBox.addActionListener(this);
            checkBoxes.put(property, checkBox);
            add(checkBox, checkboxConstraints);
            // user edition automatically enables the override checkbox
            field.addPropertyChangeListener(STATE, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only a change to the User state ticks the box and pushes it to the
                    // activator; states set by program code leave it alone, and an already ticked
                    // box is not resent.
                    if ((evt != null) && (AStateFocusTextField.State.User.equals(evt.getNewValue()))) {
                        if (!checkBox.isSelected()) {
                            checkBox.setSelected(true);
                            sendData(checkBox);
                        }
                    }
                }
            });
            line++;
        } // end for (String property : setters.keySet())
    }

    /**
     * Returns the number of digits to use in a
     * {@link StateFocusNumberTextField}.
     * 
     * @param digitsMethod The {@link Method} used to get the digits.
     * @return A <code>byte</code>
     */
    protected byte extractDigits(Method digitsMethod) {
        byte digits;
        // Five digits are used when no digits getter exists or calling it fails.
        if (digitsMethod == null) {
            digits = 5;
        } // end if (digitsMethod == null)
        else {
            try {
                digits = ((Number) digitsMethod.invoke(dataManager)).byteValue();
                // Negative counts are flipped, e.g. -3 gives 3; -128 stays -128 because the
                // product is narrowed back to byte.
                if (digits < 0) {
                    digits *= -1;
                }
            } // end try
            catch (Exception e) {
                digits = 5;
            } // end catch (Exception e)
        } // end else digitsMethod != null
        return digits;
    }

    /**
     * Generates a {@link AStateFocusTextField}
     * 
     * @param property The exact property the field is generated for.
     * @param name The {@link String} to add to property name to generate final
     *            name.
     * @param fieldMethod The {@link Method} to use to get field type
     * @param digitsMethod The {@link Method} to use to get digits, if field is
     *            a {@link StateFocusNumberTextField}.
     * @return A {@link AStateFocusTextField} (may be a
     *         {@link StateFocusNumberTextField}, with
     *         appropriate configurations)
     */
    protected AStateFocusTextField generateOriTextField(String property, String name, Method fieldMethod,
            Method digitsMethod) {
        // The setter's parameter type, not the getter's return type, decides the kind of display
        // field.
        Class<?> toTest = fieldMethod.getParameterTypes()[0];
        AStateFocusTextField oriTextField;
        if (String.class.equals(toTest)) {
            oriTextField = new StateFocusTextField(messageManager);
        } // end if (String.class.equals(toTest))
        else if (Byte.class.equals(toTest) || byte.class.equals(toTest) || Short.class.equals(toTest)
                || short.class.equals(toTest) || Integer.class.equals(toTest) || int.class.equals(toTest)
                || Long.class.equals(toTest) || long.class.equals(toTest)) {
            // Integer-like values are shown with zero digits.
            oriTextField = new StateFocusNumberTextField(false, false, true, 0, messageManager);
        } // end else if integer type
        else {
            oriTextField = new StateFocusNumberTextField(true, true, true, extractDigits(digitsMethod), messageManager);
        } // end else
        oriTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        // Display-only field: not editable, not focusable, borderless and transparent so it reads
        // like a label.
        oriTextField.setEditable(false);
        oriTextField.setFont(GUIUtilities.DESCRITPION_FONT);
        oriTextField.setOpaque(false);
        oriTextField.setBorder(null);
        oriTextField.setFocusable(false);
        oriTextField.setName(name + property);
        return oriTextField;
    }

    /**
     * Updates effective value for given properties. If properties are empty or
     * <code>null</code>, updates all properties.
     * 
     * @param properties The concerned properties.
     */
    protected final void updateEffectiveFields(final String... properties) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // No argument or an empty array means refresh every effective field; a name
                // without an effective field is skipped because updateTextField ignores null.
                if ((properties == null) || (properties.length == 0)) {
                    for (Map.Entry<String, AStateFocusTextField> entry : effectiveValueFields.entrySet()) {
                        String property = entry.getKey();
                        boolean number = entry.getValue() instanceof StateFocusNumberTextField;
                        updateTextField(property, entry.getValue(), false, number, number, getters.get(property));
                    }
                } // end if ((properties == null) || (properties.length == 0))
                else {
                    for (String property : properties) {
                        AStateFocusTextField field = effectiveValueFields.get(property);
                        boolean number = field instanceof StateFocusNumberTextField;
                        updateTextField(property, field, false, number, number, getters.get(property));
                    }
                } // end else: properties cannot be null nor empty
            }
        };
        GUIUtilities.invokeInEDT(runnable);
    }

    /**
     * Updates original values. If <code>settersToo</code> is
     * <code>true</code>, updates setter values too. If properties are empty or
     * <code>null</code>, updates all properties.
     * 
     * @param settersToo Whether to update setter values too.
     * @param properties The concerned properties.
     */
    protected final void updateFields(final boolean settersToo, final String... properties) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Effective fields are refreshed here only for properties that also have an
                // original getter; here a missing effective number shows "0" rather than an error.
                for (Map.Entry<String, AStateFocusTextField> entry : oriValueFields.entrySet()) {
                    String property = entry.getKey();
                    boolean number = entry.getValue() instanceof StateFocusNumberTextField;
                    updateTextField(property, entry.getValue(), false, false, number,
                            originalGetters.get(entry.getKey()));
                    updateTextField(property, effectiveValueFields.get(property), number, false, number,
                            getters.get(property));
                } // end for (Map.Entry<String, AStateFocusTextField> entry :
                  // oriValueFields.entrySet())
                if (settersToo) {
                    // No argument or an empty array means every editable row; otherwise only the
                    // named ones.
                    if ((properties == null) || (properties.length == 0)) {
                        for (Map.Entry<String, IReversableField> entry : editValueFields.entrySet()) {
                            updateSettableFieldAndBox(entry.getKey(), entry.getValue());
                        }
                    } // end if ((properties == null) || (properties.length ==
                      // 0))
                    else {
                        for (String property : properties) {
                            updateSettableFieldAndBox(property, editValueFields.get(property));
                        }
                    } // end else properties cannot be null nor empty
                } // end if (settersToo)
                revalidate();
                repaint();
            }
        };
        GUIUtilities.invokeInEDT(runnable);
    }

    /**
     * Updates a {@link ReversableTextField} and its {@link EditCheckBox} for a
     * given property
     * 
     * @param property The property linked to field and box to modify
     * @param textField The concerned {@link ReversableTextField}
     */
    protected void updateSettableFieldAndBox(final String property, final IReversableField textField) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (textField instanceof AStateFocusTextField) {
                    AStateFocusTextField field = (AStateFocusTextField) textField;
                    // A field the user is typing in is not refreshed, so a background update never
                    // overwrites pending input.
                    if (!field.isEditing()) {
                        boolean number = field instanceof StateFocusNumberTextField;
                        // customGet takes priority over the plain getter; values are not formatted
                        // here, and a missing number shows "0".
                        updateTextField(property, field, number, true, false, customGetters.get(property),
                                getters.get(property));
                    }
                }
                EditCheckBox tempCheckBox = checkBoxes.get(property);
                Method activator = activated.get(property);
                // The box follows isXEditable only when both exist; a null result or a failing
                // call leaves it unchanged.
                if ((tempCheckBox != null) && (activator != null)) {
                    try {
                        tempCheckBox.setSelected(((Boolean) activator.invoke(dataManager)).booleanValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } // end if ((tempCheckBox != null) && (activator != null))
            }
        };
        GUIUtilities.invokeInEDT(runnable);
    }

    /**
     * Generates GridBagConstraints to be applied to a {@link Component}
     * 
     * @param gridx The x-coordinate
     * @param gridy The y-coordinate
     * @param weightx The weightx
     * @return A {@link GridBagConstraints}.
     */
    protected GridBagConstraints generateConstraints(int gridx, int gridy, int weightx) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.weightx = weightx;
        constraints.weighty = 0;
        constraints.insets = DEFAULT_INSETS;
        return constraints;
    }

    /**
     * Generates a centered title {@link JLabel}.
     * 
     * @param text The title text.
     * @return A {@link JLabel}. See {@link #generateTitleLabel(String, int)}
     */
    protected JLabel generateTitleLabel(String text) {
        return generateTitleLabel(text, JLabel.CENTER);
    }

    /**
     * Generates a title {@link JLabel}.
     * 
     * @param text The title text.
     * @param alignment The text alignment (See {@link JLabel} and
     *            {@link SwingConstants}).
     * @return A {@link JLabel}. This label will have an alignment given by
     *         <code>alignment</code> parameter, and its font is changed
     *         using GUIUtilities#HIGHLIGHT_FONT.
     */
    protected JLabel generateTitleLabel(String text, int alignment) {
        JLabel label = new JLabel(text, alignment);
        label.setFont(GUIUtilities.HIGHLIGHT_FONT);
        return label;
    }

    /**
     * Defines whether a property is visible or not
     * 
     * @param property The concerned property
     * @param visible The value to set
     */
    public void setPropertyVisible(String property, boolean visible) {
        if (property != null) {
            // Matching is case-insensitive and by substring over component names, so one call
            // hides the title, edit field, box, effective and real cells of a row; "delta" would
            // also hit both Delta0 and EncoderDelta. Unnamed header labels are never affected.
            property = property.trim().toLowerCase();
            for (Component comp : getComponents()) {
                if (comp.getName() != null) {
                    if (comp.getName().toLowerCase().contains(property)) {
                        comp.setVisible(visible);
                    }
                }
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Returns all visible properties
     * 
     * @return A {@link Collection} of {@link String}s
     */
    public Collection<String> getAllVisibleProperties() {
        Collection<String> result = new LinkedHashSet<String>(editValueFields.keySet());
        for (String property : editValueFields.keySet()) {
            if (editValueFields.containsKey(property)
                    && !((JComponent) editValueFields.get(property)).isVisible()) {
                result.remove(property);
            }
        }
        return result;
    }

    /**
     * Returns a value corresponding to given property.
     * 
     * @param property The property to match.
     * @param type The {@link GetterTypeEnum} specifying the {@link Method} kind
     *            to use.
     * @return A {@link String} corresponding to the value of given property, or
     *         <code>null</code> if no {@link Method} to get it.
     */
    public String getValueFromProperty(String property, GetterTypeEnum type) {
        String result = null;
        Method readMethod;
        // A null type throws a NullPointerException from the switch.
        switch (type) {
            case CUSTOM_VALUE:
                readMethod = customGetters.get(property);
                break;
            case SCAN_VALUE:
                readMethod = originalGetters.get(property);
                break;
            case ACTIVATED:
                readMethod = activated.get(property);
                break;
            default:
                readMethod = null;
                break;
        }
        if (readMethod != null) {
            // No text field is passed, so values are never formatted here; an ACTIVATED read
            // yields "true" or "false".
            result = getValue(property, readMethod, null, true);
        } // end if (readMethod != null)
        return result;
    }

    /**
     * Applies a given text value to given field.
     * 
     * @param fieldMethod The {@link Method} for field
     * @param property The concerned property
     * @param textField The {@link IReversableField}
     * @param textValue The data that need to be applied
     * @param showError Whether to show error message to user, if data
     *            configuration has issues
     */
    protected void applyData(Method fieldMethod, String property, IReversableField textField, String textValue,
            boolean showError) {
        // Nothing is written when the property has no setter or no edit field.
        if ((fieldMethod != null) && (textField != null)) {
            duringDataSending = true;
            Class<? extends Number> numberClass = getNumberClass(fieldMethod);
            // A null number class means a String setter; a number setter paired with a non-number
            // field, or the reverse, writes nothing.
            if (numberClass == null) {
                if (textField instanceof StateFocusTextField) {
                    StateFocusTextField valueField = (StateFocusTextField) textField;
                    String value = getAdaptedStringValue(textValue);
                    if (value == null) {
                        // show error
                        treatError(showError, textField, valueField);
                    } else {
                        // valid value
                        valueField.setValidValue(value);
                        try {
                            fieldMethod.invoke(dataManager, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } // end if (numberClass == null)
            else {
                if (textField instanceof StateFocusNumberTextField) {
                    StateFocusNumberTextField numberTextField = (StateFocusNumberTextField) textField;
                    // Parsing follows the setter's exact type, e.g. "1.0" fails for an int setter
                    // and "300" fails for a byte setter, and the field is then handled by
                    // treatError.
                    Number value = getNumberValueFromString(textValue, numberClass);
                    if (value == null) {
                        // show error
                        treatError(showError, textField, numberTextField);
                    } else {
                        // valid value
                        numberTextField.setNumberValue(textValue);
                        // Digits are recomputed from the typed text only when both the getter and
                        // the setter for them exist, and they are stored before the value itself
                        // is set.
                        if (isAutoUpdateDigits()) {
                            Method digitsGetter = digitsGetters.get(property);
                            Method digitsSetter = digitsSetters.get(property);
                            if ((digitsGetter != null) && (digitsSetter != null)) {
                                try {
                                    // digits = significant decimals minus the exponent, if any
                                    int digits = 0;
                                    // Worked values: "1.2500" gives 2, "1.0" gives 0, "12" gives
                                    // 0, "1.5e-3" gives 1 + 3 = 4, and "2e5" gives 0 - 5, clamped
                                    // to 0.
                                    int index = textValue.indexOf('.');
                                    if (index > -1) {
                                        char last = '.';
                                        int lastDigitIndex = -1;
                                        char tmp;
                                        for (int i = index + 1; i < textValue.length(); i++) {
                                            tmp = textValue.charAt(i);
                                            if (Character.isDigit(tmp)) {
                                                last = tmp;
                                                lastDigitIndex = i;
                                            }
                                            else {
                                                break;
                                            }
                                        }
                                        if (lastDigitIndex > -1) {
                                            // Trailing zeros are walked back, so "1.2500" counts
                                            // up to the 5; if only the point remains, no decimals
                                            // are counted.
                                            if (last == '0') {
                                                for (int i = lastDigitIndex; i > 0; i--) {
                                                    tmp = textValue.charAt(i);
                                                    if (tmp != '0') {
                                                        last = tmp;
                                                        lastDigitIndex = i;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (lastDigitIndex > index) {
                                                digits = lastDigitIndex - index;
                                                index = lastDigitIndex;
                                            }
                                            else {
                                                digits = 0;
                                                index = 0;
                                            }
                                        }
                                        else {
                                            digits = 0;
                                            index = 0;
                                        }
                                    }
                                    else {
                                        digits = 0;
                                        index = 0;
                                    }
                                    // The exponent is searched only after the last counted digit,
                                    // or from the start when no decimals were counted.
                                    index = textValue.toLowerCase().indexOf('e', index);
                                    int pow;
                                    if (index < 0) {
                                        pow = 0;
                                    }
                                    else {
                                        try {
                                            // An unparsable exponent is taken as 0, leaving the
                                            // decimal count as is.
                                            pow = Integer.parseInt(textValue.substring(index + 1).trim());
                                        } catch (Exception e) {
                                            pow = 0;
                                        }
                                    }
                                    digits -= pow;
                                    if (digits < 0) {
                                        digits = 0;
                                    }
                                    // The count is clamped to 0..127 so the byte cast cannot wrap.
                                    if (digits > Byte.MAX_VALUE) {
                                        digits = Byte.MAX_VALUE;
                                    }
                                    digitsSetter.invoke(dataManager, (byte) digits);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } // end if ((digitsGetter != null) && (digitsSetter !=
                              // null))
                        } // end if (isAutoUpdateDigits())
                        try {
                            fieldMethod.invoke(dataManager, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } // end else needs numberClass != null
            duringDataSending = false;
        } // end if ((fieldMethod != null) && (textField != null))
    }

    /**
     * Set data that may be obtained by auto detection
     * 
     * @param property The concerned property
     * @param textValue The data that need to be applied
     * @param isCheckboxSelected The <code>boolean</code> to set (for the
     *            {@link EditCheckBox})
     * @param showError Whether to show error message to user, if data
     *            configuration has issues
     */
    public void setCustomDataForProperty(String property, String textValue, boolean isCheckboxSelected, boolean showError) {
        // The value is applied first; the override state is applied only when both an activator
        // and a box exist for the property.
        Method fieldMethod = setters.get(property);
        IReversableField textField = editValueFields.get(property);
        applyData(fieldMethod, property, textField, textValue, showError);
        Method activator = activators.get(property);
        EditCheckBox checkBox = checkBoxes.get(property);
        if ((activator != null) && (checkBox != null)) {
            duringDataSending = true;
            try {
                activator.invoke(dataManager, Boolean.valueOf(isCheckboxSelected));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // The box is updated directly so it shows the given state without firing its own send.
            checkBox.setSelected(isCheckboxSelected);
            checkBox.setValid();
            duringDataSending = false;
        } // end if ((activator != null) && (checkBox != null))
    }

    /**
     * Computes a number value from a {@link StateFocusNumberTextField} text
     * 
     * @param textFieldValue The {@link StateFocusNumberTextField} text as a
     *            {@link String}.
     * @param expectedClass The number {@link Class} attached to the concerned
     *            {@link StateFocusNumberTextField}.
     * @return A {@link Number}
     */
    @SuppressWarnings("unchecked")
    public static <N extends Number> N getNumberValueFromString(String textFieldValue, Class<N> expectedClass) {
        N value = null;
        // A null class gives null. Null or unparsable text is caught as a parse failure and also
        // gives null.
        if (expectedClass != null) {
            if (byte.class.equals(expectedClass) || Byte.class.equals(expectedClass)) {
                try {
                    value = (N) Byte.valueOf(textFieldValue);
                } catch (Exception e) {
                    value = null;
                }
            } // end if (byte.class.equals(expectedClass) ||
              // Byte.class.equals(expectedClass))
            else if (short.class.equals(expectedClass) || Short.class.equals(expectedClass)) {
                try {
                    value = (N) Short.valueOf(textFieldValue);
                } catch (Exception e) {
                    value = null;
                }
            } // end if (short.class.equals(expectedClass) ||
              // Short.class.equals(expectedClass))
            else if (int.class.equals(expectedClass) || Integer.class.equals(expectedClass)) {
                try {
                    value = (N) Integer.valueOf(textFieldValue);
                } catch (Exception e) {
                    value = null;
                }
            } // end if (int.class.equals(expectedClass) ||
              // Integer.class.equals(expectedClass)
            else if (long.class.equals(expectedClass) || Long.class.equals(expectedClass)) {
                try {
                    value = (N) Long.valueOf(textFieldValue);
                } catch (Exception e) {
                    value = null;
                }
            } // end if (long.class.equals(expectedClass) ||
              // Long.class.equals(expectedClass))
            else if (float.class.equals(expectedClass) || Float.class.equals(expectedClass)) {
                try {
                    value = (N) Float.valueOf(textFieldValue);
                } catch (Exception e) {
                    value = null;
                }
            } // end if (float.class.equals(expectedClass) ||
              // Float.class.equals(expectedClass))
            else {
                // Any class not matched above, including Double itself, is parsed as a Double.
                try {
                    value = (N) Double.valueOf(textFieldValue);
                } catch (Exception e) {
                    value = null;
                }
            } // end else we need to get value as a double
        } // end if (expectedClass != null)
        return value;
    }

    /**
     * Returns the number {@link Class} a {@link Method} is expecting
     * 
     * @param fieldMethod The {@link Method} to use
     * @return A {@link Class}
     */
    protected Class<? extends Number> getNumberClass(Method fieldMethod) {
        // The setter must take exactly one parameter; analyzeBean only registers such setters.
        Class<?> toTest = fieldMethod.getParameterTypes()[0];
        Class<? extends Number> numberClass;
        if (String.class.equals(toTest)) {
            numberClass = null;
        } // end if (String.class.equals(toTest))
        else if (Byte.class.equals(toTest) || byte.class.equals(toTest)) {
            numberClass = Byte.class;
        } // end else if (Byte.class.equals(toTest) || byte.class.equals(toTest))
        else if (Short.class.equals(toTest) || short.class.equals(toTest)) {
            numberClass = Short.class;
        } // end else if (Short.class.equals(toTest) || short.class.equals(toTest))
        else if (Integer.class.equals(toTest) || int.class.equals(toTest)) {
            numberClass = Integer.class;
        } // end else if (Integer.class.equals(toTest) ||
          // int.class.equals(toTest))
        else if (Long.class.equals(toTest) || long.class.equals(toTest)) {
            numberClass = Long.class;
        } // end else if (Long.class.equals(toTest) || long.class.equals(toTest))
        else if (Float.class.equals(toTest) || float.class.equals(toTest)) {
            numberClass = Float.class;
        } // end else if (Float.class.equals(toTest) || float.class.equals(toTest))
        else {
            // Every type that is neither String nor one of the listed number types falls back to
            // Double.
            numberClass = Double.class;
        }
        return numberClass;
    }

    /**
     * Checks the {@link ReversableTextField}s.
     * 
     * @return <code>true</code> if all the values are valid; <code>false</code>
     *         otherwise.
     */
    public boolean checkFields() {
        boolean valid = true;
        for (Map.Entry<String, IReversableField> entry : editValueFields.entrySet()) {
            String property = entry.getKey();
            Method fieldMethod = setters.get(property);
            IReversableField textField = entry.getValue();
            AStateFocusTextField field = (AStateFocusTextField) textField;
            // Hidden rows are never checked and do not affect the result.
            if (field.isVisible()) {
                Object value = null;
                if (fieldMethod == null) {
                    field.clear();
                } else {
                    Class<? extends Number> numberClass = getNumberClass(fieldMethod);
                    if (numberClass == null) {
                        if (textField instanceof StateFocusTextField) {
                            StateFocusTextField valueField = (StateFocusTextField) textField;
                            value = getAdaptedStringValue(valueField.getText());
                            if (value == null) {
                                valid = false;
                                valueField.setError();
                            }
                        }
                    } // end if (numberClass == null)
                    else {
                        if (textField instanceof StateFocusNumberTextField) {
                            StateFocusNumberTextField numberTextField = (StateFocusNumberTextField) textField;
                            value = getNumberValueFromString(numberTextField.getText(), numberClass);
                            if (value == null) {
                                valid = false;
                                numberTextField.setError();
                            }
                        }
                    } // end else needs numberClass != null
                } // end else fieldMethod != null
            } // end if (field.isVisible())
        } // end for (Map.Entry<String, IReversableField> entry : editValueFields.entrySet())
        return valid;
    }

    /**
     * Sends data contained in modified {@link ReversableTextField}s to the
     * data manager.
     */
    public void sendData() {
        // Each field is sent before its override box. Neither shows an error dialog; an invalid
        // field is reverted instead.
        for (String property : editValueFields.keySet()) {
            sendData(editValueFields.get(property), false);
            sendData(checkBoxes.get(property));
        }
    }

    /**
     * Cancel current modification for all fields
     */
    public void cancelCurrentDataEdition() {
        for (String property : editValueFields.keySet()) {
            IReversableField textField = editValueFields.get(property);
            EditCheckBox checkBox = checkBoxes.get(property);
            // Every edit field has a box under the same key, since initComponents creates them
            // together.
            textField.cancel();
            checkBox.cancel();
        }
    }

    /**
     * Treats {@link ActionEvent} performed on {@link ReversableTextField} and
     * {@link EditCheckBox}.
     * 
     * @param e The {@link ActionEvent} to treat.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e != null) {
            // Enter in a field sends it with an error dialog on bad input; a click on a box sends
            // its override state.
            if (e.getSource() instanceof EditCheckBox) {
                sendData((EditCheckBox) e.getSource());
            } else if (e.getSource() instanceof IReversableField) {
                sendData((IReversableField) e.getSource(), true);
            }
        }
    }

    /**
     * Sets whether data sending on the fly is allowed
     * 
     * @param allowed Whether data sending on the fly is allowed.
     */
    public void setOnTheFlyDataSendingAllowed(boolean allowed) {
        for (Map.Entry<String, IReversableField> entry : editValueFields.entrySet()) {
            String property = entry.getKey();
            IReversableField textField = entry.getValue();
            AStateFocusTextField field = (AStateFocusTextField) textField;
            EditCheckBox checkBox = checkBoxes.get(property);
            // The listener is always removed first so enabling twice never registers it twice.
            field.removeActionListener(this);
            checkBox.removeActionListener(this);
            if (allowed) {
                field.addActionListener(this);
                checkBox.addActionListener(this);
            }
        }
    }

    /**
     * Method to use when a {@link IReversableField} configuration has issues
     * 
     * @param showError Whether to show error message
     * @param textField The {@link IReversableField}
     * @param field The {@link AStateFocusTextField} related to
     *            <code>textField</code>
     */
    protected void treatError(boolean showError, IReversableField textField, AStateFocusTextField field) {
        // With a dialog the bad text stays visible in error state; without one the field is
        // reverted to its previous content.
        if (showError) {
            // show error
            field.setError();
            JOptionPane.showMessageDialog(
                    field,
                    messageManager.getMessage("fr.ixsario.fusion.view.data.value.error"),
                    messageManager.getMessage("fr.ixsario.fusion.Error"), JOptionPane.ERROR_MESSAGE);
        }
        else {
            textField.cancel();
        }
    }

    /**
     * Sends data to the data manager.
     * 
     * @param textField The {@link ReversableTextField} to send.
     * @param showError Whether to show error message to user, if data
     *            configuration has issues
     */
    protected void sendData(IReversableField textField, boolean showError) {
        if (textField instanceof AStateFocusTextField) {
            AStateFocusTextField field = (AStateFocusTextField) textField;
            // Hidden fields are never sent, which is how setPropertyVisible also stops writes for
            // a row.
            if (field.isVisible()) {
                duringDataSending = true;
                String property = field.getName();
                Method fieldMethod = setters.get(property);
                applyData(fieldMethod, property, textField, field.getText(), showError);
                duringDataSending = false;
            } // end if (field.isVisible())
        } // end if (textField instanceof AStateFocusTextField)
    }

    /**
     * Returns a value as {@link String} that may be set as "State" value
     * 
     * @param value The text value
     * @return A {@link String}
     */
    protected String getAdaptedStringValue(String value) {
        String result = value;
        if (value != null) {
            result = result.trim();
            if (result.isEmpty()) {
                result = null;
            }
        }

        return value == null ? "" : value.trim();
    }

    /**
     * Sends data from a {@link EditCheckBox}.
     * 
     * @param checkBox The {@link EditCheckBox} to send.
     */
    protected void sendData(final EditCheckBox checkBox) {
        if ((checkBox != null) && (checkBox.isVisible())) {
            duringDataSending = true;
            // The property is recovered by cutting the "Allowed" suffix added in initComponents; a
            // box named differently would give a wrong key or throw.
            String property = checkBox.getName().substring(0, checkBox.getName().length() - ALLOWED.length());
            Method enableMethod = activators.get(property);
            if (enableMethod != null) {
                try {
                    enableMethod.invoke(dataManager, Boolean.valueOf(checkBox.isSelected()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // The valid state is set on a later pass of the event queue, after the current event
            // has been handled.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    checkBox.setValid();
                }
            });
            duringDataSending = false;
        } // end if ((checkBox != null) && (checkBox.isVisible()))
    }

    /**
     * Enumeration of possible getter family
     * 
     * @see AbstractDataEditPanel#getValueFromProperty(String,
     *      GetterTypeEnum)
     */
    public static enum GetterTypeEnum {
        /**
         * Uses the <code>customGet</code> getters.
         */
        CUSTOM_VALUE,
        /**
         * Uses the <code>realGet</code> getters.
         */
        SCAN_VALUE,
        /**
         * Returns if a data is editable.
         */
        ACTIVATED
    }
}
