/*
 * A Swing panel that lists data processors as a column of toggle buttons on the left and shows the
 * selected processor's bean and menu bar in the center, with a print button under the list.
 * addProcessor creates at most one button per processor class and keeps a glue component as the
 * last grid row. Selecting a button makes its item listener move that processor's components into
 * the display panel and rename the print button. The working path is pushed to every registered
 * processor, and changes to the button list synchronize on processorChoosingPanel. Printing runs
 * in a SwingWorker while a progress dialog is shown.
 */
package fr.ixsario.fusion.view.panel;

import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.AbstractDataProcessor;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;
import fr.ixsario.lib.project.swing.print.EasyPrinter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * A {@link JPanel} in which to show several {@link AbstractDataProcessor}s
 */
public class MultiProcessorPanel extends JPanel {

    private static final long serialVersionUID = 483369396987923435L;

    protected static final int GAP = 5;
    /**
     * Top, left and right insets are GAP and the bottom is 0, so stacked buttons are separated by
     * a single gap rather than two.
     */
    protected static final Insets GAP_INSETS = new Insets(GAP, GAP, 0, GAP);

    protected final JLabel presentationLabel;
    protected final JPanel processorChoosingPanel;
    protected PrintButton processorPrintButton;
    protected final JPanel leftPanel;
    protected final JPanel processorDisplayPanel;
    protected final JScrollPane processorChoosingScrollPane;
    protected final ButtonGroup processorChoosingGroup;
    protected File workingPath;
    protected MessageManager messageManager = new MessageManager("fr.ixsario.fusion");
    /**
     * Glue kept in the grid row just after the last button with weighty 1.0, so it takes the spare
     * height and the buttons stay packed at the top.
     */
    protected final Component gap;
    /**
     * Next free grid row; it grows on each new button and is not decreased when a button is
     * removed.
     */
    protected int layoutIndex;

    public MultiProcessorPanel() {
	super(new BorderLayout(GAP, GAP));
	processorPrintButton = new PrintButton();
	presentationLabel = new JLabel();
	presentationLabel.setHorizontalAlignment(SwingConstants.CENTER);
	processorChoosingPanel = new JPanel(new GridBagLayout());
	processorChoosingPanel.setBorder(new EmptyBorder(0, 0, GAP, 0));
	processorChoosingGroup = new ButtonGroup();
	processorDisplayPanel = new JPanel(new BorderLayout());
	processorDisplayPanel.setBackground(Color.RED);

	processorChoosingScrollPane = new JScrollPane(processorChoosingPanel);
	// As the column header, the label stays visible while the buttons scroll.
	processorChoosingScrollPane.setColumnHeaderView(presentationLabel);

	leftPanel = new JPanel(new BorderLayout());
	leftPanel.add(processorChoosingScrollPane, BorderLayout.CENTER);
	leftPanel.add(processorPrintButton, BorderLayout.SOUTH);

	add(leftPanel, BorderLayout.WEST);
	add(processorDisplayPanel, BorderLayout.CENTER);

	workingPath = null;
	gap = Box.createGlue();
	layoutIndex = 0;
    }

    public File getWorkingPath() {
	return workingPath;
    }

    public void setWorkingPath(File workingPath) {
	// Passing the current object again does nothing; a null path is stored but is not pushed to
	// the processors.
	if (!ObjectUtils.sameObject(workingPath, this.workingPath)) {
	    this.workingPath = workingPath;
	    if (workingPath != null) {
		synchronized (processorChoosingPanel) {
		    for (int i = 0; i < processorChoosingPanel.getComponentCount(); i++) {
			Component comp = processorChoosingPanel.getComponent(i);
			if (comp instanceof ProcessorButton) {
			    ProcessorButton button = (ProcessorButton) comp;
			    AbstractDataProcessor processor = button.getProcessor();
			    if (processor != null) {
				processor.setFile(workingPath);
			    }
			}
		    }
		}
	    }
	}
    }

    public void setPresentationTitle(String title) {
	String presentation = title;
	if (presentation == null) {
	    presentation = "";
	} else {
	    presentation = presentation.trim();
	}
	presentationLabel.setText(presentation);
	updateScrollPane();
    }

    public void setPresentationIcon(Icon icon) {
	presentationLabel.setIcon(icon);
	updateScrollPane();
    }

    public void setPresentationBackGround(Color bg) {
	presentationLabel.setBackground(bg);
	// The label is opaque only while a background is set, so passing null makes it transparent
	// again.
	presentationLabel.setOpaque(bg != null);
	presentationLabel.repaint();
    }

    public void setPresentationForeGround(Color bg) {
	presentationLabel.setForeground(bg);
	presentationLabel.repaint();
    }

    protected void updateScrollPane() {
	// Clearing both preferred sizes lets Swing compute natural sizes again; otherwise the values
	// fixed by an earlier call would be returned and the width could never shrink.
	processorChoosingScrollPane.setPreferredSize(null);
	presentationLabel.setPreferredSize(null);
	Dimension labelSize = presentationLabel.getPreferredSize();
	// Padding applies only when the label shows non-blank text or an icon. Example: a 100x20 label
	// becomes 110x30, and a scroll pane preferring 80 wide is set to 110 wide.
	if ((presentationLabel.getText() != null && !presentationLabel.getText().trim().isEmpty())
		|| (presentationLabel.getIcon() != null)) {
	    presentationLabel.setPreferredSize(new Dimension(labelSize.width + GAP * 2, labelSize.height + GAP * 2));
	    labelSize = presentationLabel.getPreferredSize();
	}
	Dimension size = processorChoosingScrollPane.getPreferredSize();
	processorChoosingScrollPane
		.setPreferredSize(new Dimension(Math.max(labelSize.width, size.width), size.height));
	processorChoosingScrollPane.revalidate();
	processorChoosingScrollPane.repaint();
    }

    /**
     * Toggle button bound to one processor that listens to its own selection; in the shared
     * ButtonGroup, selecting one button deselects the previous one, whose listener then removes
     * its components.
     */
    protected class ProcessorButton extends JToggleButton implements ItemListener {

	private static final long serialVersionUID = -8470409412411724726L;

	private AbstractDataProcessor processor;

	public ProcessorButton(String text, AbstractDataProcessor processor) {
	    super(text);
	    this.processor = processor;
	    addItemListener(this);
	}

	public AbstractDataProcessor getProcessor() {
	    return processor;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	    // Once clean has nulled the processor, selection changes no longer touch the display.
	    if (processor != null) {
		if (isSelected()) {
		    processorPrintButton.setPrintName(getText());
		    // BorderLayout keeps one component per region, so the bean goes in CENTER and the menu
		    // bar in NORTH.
		    processorDisplayPanel.add(processor.getBean(), BorderLayout.CENTER);
		    processorDisplayPanel.add(processor.getMenuBar(), BorderLayout.NORTH);
		    processorDisplayPanel.revalidate();
		    processorDisplayPanel.repaint();
		    processor.getBean().setVisible(true);
		    updateScrollPane();
		} else {
		    processorDisplayPanel.remove(processor.getBean());
		    processorDisplayPanel.remove(processor.getMenuBar());
		}
		processorDisplayPanel.revalidate();
		processorDisplayPanel.repaint();
	    }
	}

	/**
	 * Detaches the button from its processor: the listener is removed first so it no longer drives
	 * the display, then the button leaves the group, the list and the display. The processor
	 * reference is nulled, so findProcessorButtonNoLock skips this button afterwards.
	 */
	public void clean() {
	    removeItemListener(this);
	    synchronized (processorChoosingPanel) {
		if (processor != null) {
		    // The print label is cleared only if it still names this button.
		    if (ObjectUtils.sameObject(getText(), processorPrintButton.getPrintName())) {
			processorPrintButton.setPrintName("");
		    }
		    processorChoosingGroup.remove(this);
		    processorChoosingPanel.remove(this);
		    processorDisplayPanel.remove(processor.getBean());
		    processorDisplayPanel.remove(processor.getMenuBar());
		    updateScrollPane();
		}
	    }
	    processor = null;
	}
    }

    /**
     * Docking views are set up once per processor. A blank name falls back to the class's simple
     * name. If a button already exists for the class, only the same instance gets a new label;
     * another instance of that class is ignored.
     */
    public void addProcessor(AbstractDataProcessor processor, String displayName, Icon processorIcon) {
	if (processor != null) {
	    if (!processor.isDockingInitialized()) {
		processor.initDockingViews();
		processor.loadPerspective(true);
	    }
	    String name = displayName;
	    if (name == null) {
		name = "";
	    } else {
		name = name.trim();
	    }
	    if (name.isEmpty()) {
		name = processor.getClass().getSimpleName();
	    }
	    synchronized (processorChoosingPanel) {
		ProcessorButton button = findProcessorButtonNoLock(processor.getClass());
		if (button == null) {
		    // Counted before any change: zero means the display is empty, so the new button is
		    // selected below and its listener shows the processor.
		    int count = processorDisplayPanel.getComponentCount();
		    button = new ProcessorButton(name, processor);
		    button.setIcon(processorIcon);
		    if (workingPath != null) {
			processor.setFile(workingPath);
		    }
		    processorChoosingGroup.add(button);
		    // The glue is moved down behind the new button. Example: the first add puts the button
		    // in row 0 and the glue in row 1; the second puts the button in row 1 and the glue in
		    // row 2.
		    processorChoosingPanel.remove(gap);
		    GridBagConstraints buttonConstraints = new GridBagConstraints();
		    buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
		    buttonConstraints.gridx = 0;
		    buttonConstraints.gridy = layoutIndex++;
		    buttonConstraints.weightx = 0.0;
		    buttonConstraints.weighty = 0.0;
		    buttonConstraints.insets = GAP_INSETS;
		    processorChoosingPanel.add(button, buttonConstraints);
		    GridBagConstraints gapConstraints = new GridBagConstraints();
		    gapConstraints.fill = GridBagConstraints.BOTH;
		    gapConstraints.gridx = 0;
		    gapConstraints.gridy = layoutIndex;
		    gapConstraints.weightx = 0.0;
		    gapConstraints.weighty = 1.0;
		    processorChoosingPanel.add(gap, gapConstraints);
		    updateScrollPane();
		    if (count == 0) {
			button.setSelected(true);
		    }
		} else if (processor == button.getProcessor()) {
		    button.setText(name);
		}
	    }
	}
    }

    /**
     * Only the registered instance is removed; another object of the same class leaves the list
     * unchanged.
     */
    public void removeProcessor(AbstractDataProcessor processor) {
	if (processor != null) {
	    synchronized (processorChoosingPanel) {
		ProcessorButton button = findProcessorButtonNoLock(processor.getClass());
		if (button != null && processor == button.getProcessor()) {
		    button.clean();
		}
	    }
	}
    }

    /**
     * Asks each processor that still has a button to save its docking perspective.
     */
    public void savePerspectives() {
	synchronized (processorChoosingPanel) {
	    for (int i = 0; i < processorChoosingPanel.getComponentCount(); i++) {
		Component comp = processorChoosingPanel.getComponent(i);
		if (comp instanceof ProcessorButton) {
		    ProcessorButton button = (ProcessorButton) processorChoosingPanel.getComponent(i);
		    AbstractDataProcessor processor = button.getProcessor();
		    if (processor != null) {
			processor.savePerspective();
		    }
		}
	    }
	}
    }

    /**
     * Selecting through the button lets the group deselect the current button and the item
     * listener swap the displayed components.
     */
    public void setSelectedProcessor(AbstractDataProcessor processor) {
	if (processor != null) {
	    synchronized (processorChoosingPanel) {
		ProcessorButton button = findProcessorButtonNoLock(processor.getClass());
		if (button != null && processor == button.getProcessor()) {
		    button.setSelected(true);
		}
	    }
	}
    }

    /**
     * The caller must hold the processorChoosingPanel lock. The class must match exactly, so
     * subclasses do not match, and the first matching button is returned, or null if none matches.
     */
    protected ProcessorButton findProcessorButtonNoLock(Class<? extends AbstractDataProcessor> processorClass) {
	ProcessorButton result = null;
	for (int i = 0; i < processorChoosingPanel.getComponentCount() && result == null; i++) {
	    Component comp = processorChoosingPanel.getComponent(i);
	    if (comp instanceof ProcessorButton) {
		ProcessorButton button = (ProcessorButton) processorChoosingPanel.getComponent(i);
		AbstractDataProcessor processor = button.getProcessor();
		if (processor != null && processor.getClass().equals(processorClass)) {
		    result = button;
		}
	    }
	}
	return result;
    }

    /**
     * Prints the display panel, labelled with the name of the selected processor's button.
     */
    protected class PrintButton extends JButton implements ActionListener {

	private static final long serialVersionUID = 237457165456910779L;

	private String printName = "";
	private final ProgressDialog progressDialog;

	public PrintButton() {
	    super(GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.Print"));
	    progressDialog = new ProgressDialog();
	    progressDialog.setProgressIndeterminate(true);
	    updatePrintText();
	    addActionListener(this);
	}

	public String getPrintName() {
	    return printName;
	}

	/**
	 * Synchronizes on this button rather than on the panel; updates the label only when the name
	 * actually changes.
	 */
	public synchronized void setPrintName(String printName) {
	    if (!ObjectUtils.sameObject(printName, this.printName)) {
		this.printName = printName;
		updatePrintText();
	    }
	}

	protected void updatePrintText() {
	    // The message pattern receives printName as its argument, and trimming removes edge spaces
	    // the pattern leaves when the name is empty.
	    setText(String.format(messageManager.getMessage("fr.ixsario.fusion.view.processor.print"), printName).trim());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    // Disabled until done() so that a second print cannot start while one is running.
	    processorPrintButton.setEnabled(false);
	    progressDialog
		    .setTitle(
			    String.format(
				    messageManager.getMessage("fr.ixsario.fusion.view.processor.printing"),
				    printName).trim());
	    progressDialog.setMainMessage(progressDialog.getTitle());
	    progressDialog.pack();
	    progressDialog.setLocationRelativeTo(CometeUtils.getWindowForComponent(this));
	    progressDialog.setVisible(true);
	    MultiProcessorPanel.this.revalidate();
	    MultiProcessorPanel.this.repaint();
	    // Printing runs on a worker thread so the event thread stays free to paint the dialog;
	    // done() runs on the event thread to hide the dialog and enable the button again.
	    SwingWorker<Void, Void> printWorker = new SwingWorker<Void, Void>() {
		@Override
		protected Void doInBackground() throws Exception {
		    EasyPrinter.print(processorDisplayPanel);
		    return null;
		}

		@Override
		protected void done() {
		    progressDialog.setVisible(false);
		    processorPrintButton.setEnabled(true);
		    MultiProcessorPanel.this.revalidate();
		    MultiProcessorPanel.this.repaint();
		}
	    };
	    printWorker.execute();
	}
    }
}
