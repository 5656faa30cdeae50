/*
 * Edits an integer index through a number field and, on apply, reports the new value to the
 * registered mediators as a NumberInformation. The index field keeps the last applied or received
 * value. cancel and setNumberValue write it back into the text field, and apply replaces it with
 * the text field's value. validatePanel accepts only text that parses as an int, then asks the
 * user for a yes or no confirmation.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.comete.definition.data.information.NumberInformation;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.fusion.image.target.IOperationIndexTarget;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A {@link ParametersPanel} that works with a {@link StateFocusNumberTextField} to edit the index of an {@link Operation}
 * not processed
 * 
 * @see StateFocusNumberTextField
 */
public class OperationIndexResetPanel extends ParametersPanel implements IOperationIndexTarget {

	private static final long serialVersionUID = 4657422851915292310L;

	private StateFocusNumberTextField indexTextField;
	private JLabel indexLabel;

	/**
	 * Holds the mediators registered through addMediator, and apply warns them through it.
	 */
	private final TargetDelegate targetDelegate = new TargetDelegate();

	/**
	 * The last value applied or set from outside; the text field may differ from it until apply or
	 * cancel runs.
	 */
	protected int index;

	/**
	 * Constructor
	 * 
	 * @param messageManager
	 *            The {@link MessageManager} used for this {@link ParametersPanel}
	 */
	public OperationIndexResetPanel(MessageManager messageManager) {
		super(messageManager);
		// The layout must be set before addComponents, since adding with GridBagConstraints under
		// the default layout would drop the constraints.
		setLayout();
		initComponents();
		addComponents();
	}

	/**
	 * Initializes all components
	 */
	private void initComponents() {
		indexLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.Index.Edit"));
		indexTextField = new StateFocusNumberTextField(false, false, false, messageManager);
		// Twenty columns set the field's preferred width.
		indexTextField.setColumns(20);
	}

	/**
	 * Add all components
	 */
	private void addComponents() {
		// The label and field share row 0, and row is 1 by the time the glue is added.
		int row = 0;

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.fill = GridBagConstraints.NONE;
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.weightx = 0;
		labelConstraints.weighty = 0;
		labelConstraints.insets = new Insets(30, 5, 30, 5);
		add(indexLabel, labelConstraints);

		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fieldConstraints.gridx = 1;
		fieldConstraints.gridy = row++;
		fieldConstraints.weightx = 1;
		fieldConstraints.weighty = 0;
		fieldConstraints.insets = new Insets(30, 5, 30, 5);
		add(indexTextField, fieldConstraints);

		// The glue takes all extra space below row 0, keeping the label and field at the top.
		GridBagConstraints glueConstraints = new GridBagConstraints();
		glueConstraints.fill = GridBagConstraints.BOTH;
		glueConstraints.gridx = 0;
		glueConstraints.gridy = row++;
		glueConstraints.weightx = 1;
		glueConstraints.weighty = 1;
		glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
		glueConstraints.gridheight = GridBagConstraints.REMAINDER;
		add(Box.createGlue(), glueConstraints);
	}

	/**
	 * Sets the {@link GridBagLayout} to this {@link OperationIndexResetPanel}
	 */
	private void setLayout() {
		setLayout(new GridBagLayout());
	}

	@Override
	public void apply() {
		int value = indexTextField.getIntValue(index);
		// index is updated before the warning, so getNumberValue already returns the new value
		// when the mediators are told.
		index = value;
		targetDelegate.warnMediators(new NumberInformation(this, value));
	}

	@Override
	public void cancel() {
		indexTextField.setNumberValue(Integer.toString(index));
	}

	@Override
	public Icon getIcon() {
		return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Index.Edit");
	}

	@Override
	public String getTitle() {
		return messageManager.getMessage("ImPro.Operation.Index.Edit.Title");
	}

	@Override
	public boolean validatePanel() {
		boolean valid = true;
		try {
			// Text such as "12" passes, while "", "3.5" or "2147483648" fail here before any
			// dialog is shown.
			Integer.parseInt(indexTextField.getText());
		} catch (NumberFormatException nfe) {
			valid = false;
		}
		if (valid) {
			// Only YES, which returns 0, confirms; choosing No or closing the dialog gives false.
			valid = JOptionPane.showConfirmDialog(this,
					messageManager.getMessage("ImPro.Operation.Index.Edit.Warning"),
					messageManager.getMessage("ImPro.Warning"), JOptionPane.YES_NO_OPTION) == 0;
		}
		return valid;
	}

	public void addMediator(Mediator<?> mediator) {
		targetDelegate.addMediator(mediator);
	}

	public void removeMediator(Mediator<?> mediator) {
		targetDelegate.removeMediator(mediator);
	}

	@Override
	public Number getNumberValue() {
		return index;
	}

	public void setNumberValue(Number value) {
		// A null value becomes 0, and cancel then copies the value into the text field, discarding
		// any unapplied edit.
		index = value == null ? 0 : value.intValue();
		cancel();
	}

}
