package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.view.component.ReversableNumberTextField;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.LayoutManager;
import java.lang.ref.WeakReference;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A {@link JPanel} to use as panel to display in {@link Parameters} for {@link Operation}s and {@link Processor}s
 */
public abstract class ParametersPanel extends JPanel {

	private static final long serialVersionUID = -3909172688023692049L;

	protected static final int TEXTFIELD_COLUMNS = 10;

	private int type;

	/**
	 * Managers are held weakly so this panel does not keep them reachable. Once one is collected
	 * it is no longer available here, so callers must handle a missing manager.
	 */
	private WeakReference<OperationManager> operationManagerReference;

	private WeakReference<ProcessorManager> processorManagerReference;

	private boolean displayed;
	
	protected MessageManager messageManager;

	/**
	 * Constructor
	 * 
	 * @param messageManager
	 *            The {@link MessageManager} to use
	 * @see JPanel#JPanel()
	 */
	public ParametersPanel(MessageManager messageManager) {
		super();
		this.messageManager = messageManager;
		// Every constructor ends with init() so all panels start in the same state whatever JPanel
		// constructor is used.
		init();
	}

	/**
	 * @see JPanel#JPanel(boolean)
	 */
	public ParametersPanel(MessageManager messageManager, boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		this.messageManager = messageManager;
		init();
	}

	/**
	 * @see JPanel#JPanel(LayoutManager, boolean)
	 */
	public ParametersPanel(MessageManager messageManager, LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		this.messageManager = messageManager;
		init();
	}

	/**
	 * @see JPanel#JPanel(LayoutManager)
	 */
	public ParametersPanel(MessageManager messageManager, LayoutManager layout) {
		super(layout);
		this.messageManager = messageManager;
		init();
	}

	/**
	 * Initializes this {@link ParametersPanel}
	 */
	private void init() {
		// -1 means no type has been set yet. Its meaning is defined by whoever calls setType.
		type = -1;
		operationManagerReference = null;
		processorManagerReference = null;
	}

	/**
	 * Returns this {@link ParametersPanel} type.
	 * 
	 * @return An int
	 * @see #setType(int)
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Sets this {@link ParametersPanel} type to the given int
	 * 
	 * @param type
	 *            An int
	 * @see #getType()
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the {@link OperationManager} associated with this {@link ParametersPanel}
	 * 
	 * @return An {@link OperationManager}
	 */
	protected OperationManager getOperationManager() {
		return ObjectUtils.recoverObject(operationManagerReference);
	}

	/**
	 * Sets the {@link OperationManager} associated with this {@link ParametersPanel}
	 * 
	 * @param operationManager
	 *            The {@link OperationManager} to associate with this {@link ParametersPanel}
	 */
	public void setOperationManager(OperationManager operationManager) {
		// Passing null clears the association rather than wrapping null.
		operationManagerReference = operationManager == null ? null : new WeakReference<OperationManager>(
				operationManager);
	}

	/**
	 * Returns the {@link ProcessorManager} associated with this {@link ParametersPanel}
	 * 
	 * @return An {@link ProcessorManager}
	 */
	protected ProcessorManager getProcessorManager() {
		return ObjectUtils.recoverObject(processorManagerReference);
	}

	/**
	 * Sets the {@link ProcessorManager} associated with this {@link ParametersPanel}
	 * 
	 * @param processorManager
	 *            The {@link ProcessorManager} to associate with this {@link ParametersPanel}
	 */
	public void setProcessorManager(ProcessorManager processorManager) {
		// Passing null clears the association rather than wrapping null.
		processorManagerReference = processorManager == null ? null : new WeakReference<ProcessorManager>(
				processorManager);
	}

	/**
	 * Returns whether this {@link ParametersPanel} is valid.
	 * 
	 * @return <code>true</code> if information is valid, <code>false</code> otherwise.
	 */
	public abstract boolean validatePanel();

	/**
	 * If validatePanel returns false, this method gives back the associated error message
	 * 
	 * @return A {@link String}, <code>null</code> by default
	 */
	public String getInvalidFieldsErrorMessage() {
		return null;
	}

	/**
	 * Applies the current information of this {@link ParametersPanel}.
	 */
	public abstract void apply();

	/**
	 * Called to cancel the selected information of this {@link ParametersPanel}
	 */
	public abstract void cancel();

	/**
	 * Returns the {@link Icon} to associate with this {@link ParametersPanel}
	 * 
	 * @return An {@link Icon}
	 */
	public abstract Icon getIcon();

	/**
	 * Returns the title of this {@link ParametersPanel}
	 * 
	 * @return A {@link String}
	 */
	public abstract String getTitle();

	/**
	 * Generates a generic {@link StateFocusNumberTextField}
	 * 
	 * @param editable
	 *            Whether this component will be editable
	 * @return A {@link StateFocusNumberTextField}
	 */
	protected StateFocusNumberTextField generateNumberTextField(boolean editable, int precision) {
		// Two flags are fixed and the caller's precision is passed through. The number background
		// follows the panel background, unlike the reversable field, which always uses white.
		StateFocusNumberTextField textField = new StateFocusNumberTextField(true, false, precision, messageManager);
		textField.setEditable(editable);
		textField.setColumns(TEXTFIELD_COLUMNS);
		textField.setNumberBackground(getBackground());
		return textField;
	}

	/**
	 * Generates a generic {@link ReversableNumberTextField}
	 * 
	 * @param editable
	 *            Whether this component will be editable
	 * @return A {@link ReversableNumberTextField}
	 */
	protected ReversableNumberTextField generateReversableNumberTextField(boolean editable) {
		ReversableNumberTextField textField = new ReversableNumberTextField(true, false, messageManager);
		textField.setEditable(editable);
		textField.setColumns(TEXTFIELD_COLUMNS);
		// A fixed white background, independent of the panel's background.
		textField.setNumberBackground(Color.WHITE);
		return textField;
	}

	/**
	 * Whether this panel must be automatically integrated in a {@link JScrollPane} when displayed as
	 * {@link Parameters} content
	 * 
	 * @return A boolean value. <code>true</code> by default.
	 */
	public boolean isScrollPaneUseFul() {
		// Subclasses that manage their own sizing return false to be shown without a scroll pane.
		return true;
	}

	/**
	 * Returns whether this {@link ParametersPanel} is associated with displayed parameters
	 * 
	 * @return A boolean value
	 * @see #setDisplayed(boolean)
	 */
	public final boolean isDisplayed() {
		return displayed;
	}

	/**
	 * Specifies whether this {@link ParametersPanel} is associated with displayed parameters.
	 * To signal it is now displayed, you must call <code>setDisplayed(true)</code>. To tell it is not displayed
	 * anymore, you must call <code>setDisplayed(false)</code>.
	 * 
	 * @param displayed
	 *            A boolean value. <code>true</code> to indicate this {@link ParametersPanel} is now displayed.
	 * @see #isDisplayed()
	 */
	public void setDisplayed(boolean displayed) {
		// Only records the flag. Subclasses that override this to attach or detach listeners must
		// call super so isDisplayed() stays accurate.
		this.displayed = displayed;
	}

}
