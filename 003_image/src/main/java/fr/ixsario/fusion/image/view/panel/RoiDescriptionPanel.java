/*
 * Builds a Swing panel that shows a read-only region of interest as four integer text fields (x0,
 * y0, width, height) around an extraction button, with two option checkboxes and two spinners for
 * a row count and a column count below a separator. The constructor runs three steps in a fixed
 * order: initComponents creates every widget, initValues seeds the spinners and checkboxes from
 * the constructor arguments, and layoutComponents places the widgets on a GridBagLayout. The later
 * steps dereference fields that the first step creates, so reordering them, or overriding
 * initComponents without creating those fields, throws a NullPointerException. Callers reach the
 * interactive widgets through the getters to attach listeners. They move the region in and out as
 * a Rectangle through setCurrentRoiRectangle and getCurrentRoiRectangle, which convert it to and
 * from the text fields.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultFormatter;

/**
 * A {@link JPanel} that displays the default information about ROI
 * and the related actions.
 *
 */
public class RoiDescriptionPanel extends JPanel {

    private static final long serialVersionUID = -4277027317763314335L;
    
    /**
     * Gives each cell 2 pixels of padding on the left and right and none above or below; every
     * constraint in layoutComponents reuses it.
     */
    private static final Insets INSETS = new Insets( 0 , 2 , 0 , 2 );
    
    protected final MessageManager messageManager;
    protected final String appId;

    /**
     * These widgets are protected so subclasses can reach them; the five interactive ones are also
     * returned by the public getters.
     */
    protected JButton extractionButton;
    protected JCheckBox automaticExtractionCheckbox;
    protected JCheckBox cleanUponChangeCheckbox;
    /**
     * Both spinners hold Integer values, start at 1, cannot be stepped below 1 and have no upper
     * bound; see initComponents.
     */
    protected JSpinner nbOfRowsField;
    protected JSpinner nbOfColumnsField;
    
    /**
     * Read-only fields that hold the decimal text of the current region. getCurrentRoiRectangle
     * parses them back, so they must keep plain integer text with no spaces or separators.
     */
    protected JTextField x0RoiField;
    protected JTextField y0RoiField;
    protected JTextField widthRoiField;
    protected JTextField heightRoiField;
    
    private JLabel automaticExtractionLabel;
    private JLabel nbOfColumnsLabel;
    private JLabel nbOfRowsLabel;
    private JLabel cleanUponChangeLabel;
    private JLabel currentRoiLabel;
    private JLabel x0RoiLabel;
    private JLabel y0RoiLabel;
    private JLabel widthRoiLabel;
    private JLabel heightRoiLabel;
    
    /**
     * Uses the defaults of 1 row, 2 columns, automatic extraction off and clean upon change on.
     */
    public RoiDescriptionPanel( String applicationId , MessageManager messageManager ) {
       this( applicationId , messageManager , 1 , 2 , false , true );
    }
    
    public RoiDescriptionPanel( String applicationId , MessageManager messageManager , 
    		                    int nbOfRows , int nbOfColumns , boolean automaticExtraction ,
    		                    boolean cleanUponRoiChange ) {
        this.messageManager = messageManager;
        this.appId = applicationId;
       
        // These three calls must stay in this order, because initValues and layoutComponents both
        // use the widgets that initComponents creates.
        initComponents();
        initValues( nbOfRows , nbOfColumns , automaticExtraction , cleanUponRoiChange );
        layoutComponents();
        
        // Sets an initial size of 600 by 210 pixels; a parent container's layout manager may still
        // resize the panel.
        setSize( 600 , 210 );
    }
    
    protected void initComponents() {
        extractionButton = new JButton( "Extract" );
        
        automaticExtractionCheckbox = new JCheckBox();
        automaticExtractionCheckbox.setToolTipText( "if selected ROI is automatically extracted upon image change" );
        cleanUponChangeCheckbox = new JCheckBox();
        cleanUponChangeCheckbox.setToolTipText( "if selected the extracted images are deleted when a new ROI is extracted" );
        
        // The model arguments are the initial value 1, the minimum 1, no maximum (null) and a step
        // of 1, so the arrow buttons never go below 1.
        nbOfRowsField = new JSpinner( new SpinnerNumberModel( Integer.valueOf( 1 ) 
        		                                            , Integer.valueOf( 1 ) 
                                                            , null 
                                                            , Integer.valueOf( 1 ) ) );

        nbOfColumnsField = new JSpinner( new SpinnerNumberModel( Integer.valueOf( 1 ) 
                                                               , Integer.valueOf( 1 ) 
        		                                               , null 
        		                                               , Integer.valueOf( 1 ) ) );
        
        // Each keystroke that forms a valid number is committed to the model at once, so change
        // listeners fire while the user types rather than only on Enter or loss of focus.
        setCommitOnValidEdit( nbOfRowsField );
        setCommitOnValidEdit( nbOfColumnsField );
        
        x0RoiField = new JTextField();
        x0RoiField.setColumns( 3 );
        y0RoiField = new JTextField();
        y0RoiField.setColumns( 3 );
        widthRoiField = new JTextField();
        widthRoiField.setColumns( 3 );
        heightRoiField = new JTextField();
        heightRoiField.setColumns( 3 );
        
        currentRoiLabel = new JLabel( "Current ROI" );
        currentRoiLabel.setFont( GUIUtilities.TITLE_FONT );
        currentRoiLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        currentRoiLabel.setBorder( BorderFactory.createLineBorder( Color.GRAY ) );
        
        automaticExtractionLabel = new JLabel( "Automatic Extraction :" );
        automaticExtractionLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        automaticExtractionLabel.setFont( GUIUtilities.DESCRITPION_FONT );
        cleanUponChangeLabel = new JLabel( "Clean upon ROI change :" );
        cleanUponChangeLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        cleanUponChangeLabel.setFont( GUIUtilities.DESCRITPION_FONT );
        
        nbOfRowsLabel = new JLabel( "Rows :" );
        nbOfRowsLabel.setHorizontalAlignment( SwingConstants.RIGHT );        
        nbOfRowsLabel.setFont( GUIUtilities.DESCRITPION_FONT );
        nbOfColumnsLabel = new JLabel( "Columns :" );
        nbOfColumnsLabel.setHorizontalAlignment( SwingConstants.RIGHT );     
        nbOfColumnsLabel.setFont( GUIUtilities.DESCRITPION_FONT );
        
        x0RoiLabel = new JLabel( "x0 :" );
        x0RoiLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        x0RoiLabel.setFont( GUIUtilities.DEFAULT_FONT );
        y0RoiLabel = new JLabel( "y0 :" );
        y0RoiLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        y0RoiLabel.setFont( GUIUtilities.DEFAULT_FONT );
        
        widthRoiLabel = new JLabel( "width :" );
        widthRoiLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        widthRoiLabel.setFont( GUIUtilities.DEFAULT_FONT );
        heightRoiLabel = new JLabel( "height :" );
        heightRoiLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        heightRoiLabel.setFont( GUIUtilities.DEFAULT_FONT );
        
        // The coordinates are display-only; they change only through setCurrentRoiRectangle.
        x0RoiField.setEditable( false );
        y0RoiField.setEditable( false );
        widthRoiField.setEditable( false );
        heightRoiField.setEditable( false );
    }
    
    /**
     * The ints are autoboxed to Integer to match the spinner models. This runs during
     * construction, before any caller can get the widgets through the getters, so listeners added
     * later never see these initial values as changes.
     */
    protected void initValues( int nbOfRows , int nbOfColumns , boolean automaticExtraction , boolean cleanUponRoiChange  ) {        
        nbOfRowsField.setValue( nbOfRows );            
        nbOfColumnsField.setValue( nbOfColumns );
                   
        automaticExtractionCheckbox.setSelected( automaticExtraction );
        cleanUponChangeCheckbox.setSelected( cleanUponRoiChange );
    }
    
    /**
     * Places the widgets on a grid. x0 and y0 occupy columns 0–1 and width and height occupy
     * columns 3–4, on rows 0 and 1. The button sits in column 2 of row 2, and the separator spans
     * row 3. The option rows 4–6 have labels spanning columns 0–1 with their controls in column 2,
     * except the clean-upon-change pair, which uses columns 3–5. All weights are zero, so the grid
     * keeps its preferred size and any extra space goes around it.
     */
    protected void layoutComponents( ) {
	    this.setLayout( new GridBagLayout() );

	    // The outer border is a 2-pixel blue titled line; inside it, an empty border adds 4 pixels
	    // on the left, bottom and right, and none at the top below the title.
	    this.setBorder( new CompoundBorder( new TitledBorder( new LineBorder( Color.BLUE , 2 ) , "Current ROI" , 
	                                                         TitledBorder.LEADING , TitledBorder.DEFAULT_POSITION ,
	                                                         GUIUtilities.TITLE_FONT  )  ,
	                                        new EmptyBorder( 0 , 4 , 4 , 4 ) ) );
			 
		// Holds the current row and is advanced after each logical row, so inserting a row only
		// needs another increment.
		int gridY = 0;
		
	    //------------------------ row 0 -----------------------------
		GridBagConstraints x0Gbc;
		x0Gbc =  new GridBagConstraints();
		x0Gbc.fill = GridBagConstraints.HORIZONTAL;
		x0Gbc.gridx = 0; x0Gbc.gridy = gridY;
		x0Gbc.weightx = 0; x0Gbc.weighty = 0;
		x0Gbc.insets = INSETS;
		add( x0RoiLabel , x0Gbc );
		
		GridBagConstraints x0FieldGbc;
		x0FieldGbc = new GridBagConstraints();
		x0FieldGbc.fill = GridBagConstraints.HORIZONTAL;
		x0FieldGbc.gridx = 1; x0FieldGbc.gridy = gridY;
		x0FieldGbc.weightx = 0; x0FieldGbc.weighty = 0;
		x0FieldGbc.insets = INSETS;
		add( x0RoiField , x0FieldGbc );

		gridY++;
		
		//----------------------- row 1 --------------------------------
		GridBagConstraints y0LabelGbc;
		y0LabelGbc =  new GridBagConstraints();
		y0LabelGbc.fill = GridBagConstraints.HORIZONTAL;
		y0LabelGbc.gridx = 0; y0LabelGbc.gridy = gridY;
		y0LabelGbc.weightx = 0; y0LabelGbc.weighty = 0;
		y0LabelGbc.insets = INSETS;
		add( y0RoiLabel , y0LabelGbc );
		
		GridBagConstraints y0FieldGbc;
		y0FieldGbc = new GridBagConstraints();
		y0FieldGbc.fill = GridBagConstraints.HORIZONTAL;
		y0FieldGbc.gridx = 1; y0FieldGbc.gridy = gridY;
		y0FieldGbc.weightx = 0; y0FieldGbc.weighty = 0;
		y0FieldGbc.insets = INSETS;
		add( y0RoiField , y0FieldGbc );

		// Width and height share rows 0 and 1 with x0 and y0. gridY has already moved to 1, so
		// gridY - 1 puts width back on row 0, and height uses gridY for row 1.
		GridBagConstraints widthLblGbc;
		widthLblGbc = new GridBagConstraints();
		widthLblGbc.fill = GridBagConstraints.HORIZONTAL;
		widthLblGbc.gridx = 3; widthLblGbc.gridy = gridY - 1;
		widthLblGbc.weightx = 0; widthLblGbc.weighty = 0;
		widthLblGbc.insets = INSETS;
		add( widthRoiLabel , widthLblGbc );
		
		GridBagConstraints widthFieldGbc;
		widthFieldGbc = new GridBagConstraints();
		widthFieldGbc.fill = GridBagConstraints.HORIZONTAL;
		widthFieldGbc.gridx = 4; widthFieldGbc.gridy = gridY - 1;
		widthFieldGbc.weightx = 0; widthFieldGbc.weighty = 0;
		widthFieldGbc.insets = INSETS;
		add( widthRoiField , widthFieldGbc );

		GridBagConstraints heightLblGbc;
		heightLblGbc = new GridBagConstraints();
		heightLblGbc.fill = GridBagConstraints.HORIZONTAL;
		heightLblGbc.gridx = 3; heightLblGbc.gridy = gridY;
		heightLblGbc.weightx = 0; heightLblGbc.weighty = 0;
		heightLblGbc.insets = INSETS;
		add( heightRoiLabel , heightLblGbc );
		
		GridBagConstraints heightFieldGbc;
		heightFieldGbc = new GridBagConstraints();
		heightFieldGbc.fill = GridBagConstraints.HORIZONTAL;
		heightFieldGbc.gridx = 4; heightFieldGbc.gridy = gridY;
		heightFieldGbc.weightx = 0; heightFieldGbc.weighty = 0;
		heightFieldGbc.insets = INSETS;
		add( heightRoiField , heightFieldGbc );
             
		gridY++;
		
		//------------------------- row 2 ---------------------------------		
		GridBagConstraints extractButtonGbc;
		extractButtonGbc = new GridBagConstraints();
		extractButtonGbc.fill = GridBagConstraints.HORIZONTAL;
		// Column 2 is the empty gap between the x0/y0 pair and the width/height pair, so the
		// button lands centred under that gap.
		extractButtonGbc.gridx = 2; extractButtonGbc.gridy = gridY;
		extractButtonGbc.weightx = 0; extractButtonGbc.weighty = 0;
		extractButtonGbc.anchor = GridBagConstraints.CENTER;
		extractButtonGbc.insets = INSETS;
		add( extractionButton , extractButtonGbc );
		
		gridY++;
		
		//------------------------ horizontal separator ------------------     
		GridBagConstraints separatorConstraints = new GridBagConstraints();
		separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		separatorConstraints.gridx = 0; separatorConstraints.gridy = gridY;
		separatorConstraints.weightx = 0; separatorConstraints.weighty = 0;
		// REMAINDER stretches the separator from column 0 to the last column in use, which is
		// column 5 here.
		separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
		separatorConstraints.insets = INSETS;
		add( new JSeparator() , separatorConstraints );
			    
		gridY++;
		
		//------------------------ row 4 ---------------------------------	
		
		GridBagConstraints autoExtractLblGbc;
		autoExtractLblGbc = new GridBagConstraints();
		autoExtractLblGbc.fill = GridBagConstraints.HORIZONTAL;
		autoExtractLblGbc.gridx = 0; autoExtractLblGbc.gridy = gridY;
		// Spanning columns 0 and 1 lines up this control in column 2 with the button above; the
		// rows and columns labels below follow the same pattern.
		autoExtractLblGbc.gridwidth = 2 ;
		autoExtractLblGbc.weightx = 0; autoExtractLblGbc.weighty = 0;
		autoExtractLblGbc.insets = INSETS;
		add( automaticExtractionLabel , autoExtractLblGbc );
		
		GridBagConstraints autoExtractCheckBoxGbc;
		autoExtractCheckBoxGbc = new GridBagConstraints();
		autoExtractCheckBoxGbc.fill = GridBagConstraints.HORIZONTAL;
		autoExtractCheckBoxGbc.gridx = 2; autoExtractCheckBoxGbc.gridy = gridY;
		autoExtractCheckBoxGbc.weightx = 0; autoExtractCheckBoxGbc.weighty = 0;
		autoExtractCheckBoxGbc.insets = INSETS;
		add( automaticExtractionCheckbox , autoExtractCheckBoxGbc );
		
		GridBagConstraints cleanUponRoiChangeLblGbc;
		cleanUponRoiChangeLblGbc = new GridBagConstraints();
		cleanUponRoiChangeLblGbc.fill = GridBagConstraints.HORIZONTAL;
		// The second option pair reuses the right-hand columns: its label spans columns 3–4, like
		// width and height, and its checkbox sits in the extra column 5.
		cleanUponRoiChangeLblGbc.gridx = 3; cleanUponRoiChangeLblGbc.gridy = gridY;
		cleanUponRoiChangeLblGbc.gridwidth = 2;
		cleanUponRoiChangeLblGbc.weightx = 0; cleanUponRoiChangeLblGbc.weighty = 0;
		cleanUponRoiChangeLblGbc.insets = INSETS;
		add( cleanUponChangeLabel , cleanUponRoiChangeLblGbc );
		
		GridBagConstraints cleanUponRoiChangeCheckBoxGbc;
		cleanUponRoiChangeCheckBoxGbc = new GridBagConstraints();
		cleanUponRoiChangeCheckBoxGbc.fill = GridBagConstraints.HORIZONTAL;
		cleanUponRoiChangeCheckBoxGbc.gridx = 5; cleanUponRoiChangeCheckBoxGbc.gridy = gridY;
		cleanUponRoiChangeCheckBoxGbc.weightx = 0; cleanUponRoiChangeCheckBoxGbc.weighty = 0;
		cleanUponRoiChangeCheckBoxGbc.insets = INSETS;
		add( cleanUponChangeCheckbox , cleanUponRoiChangeCheckBoxGbc );

    	gridY++;
		
		//------------------------ row 5 ---------------------------------		
		
		GridBagConstraints nbOfRowsLblGbc;
		nbOfRowsLblGbc = new GridBagConstraints();
		nbOfRowsLblGbc.fill = GridBagConstraints.HORIZONTAL;
		nbOfRowsLblGbc.gridx = 0; nbOfRowsLblGbc.gridy = gridY;
		nbOfRowsLblGbc.gridwidth = 2;
		nbOfRowsLblGbc.weightx = 0; nbOfRowsLblGbc.weighty = 0;
		nbOfRowsLblGbc.insets = INSETS;
		add( nbOfRowsLabel , nbOfRowsLblGbc );
		
		GridBagConstraints nbOfRowsFieldGbc;
		nbOfRowsFieldGbc = new GridBagConstraints();
		nbOfRowsFieldGbc.fill = GridBagConstraints.HORIZONTAL;
		nbOfRowsFieldGbc.gridx = 2; nbOfRowsFieldGbc.gridy = gridY;
		nbOfRowsFieldGbc.weightx = 0; nbOfRowsFieldGbc.weighty = 0;
		nbOfRowsFieldGbc.insets = INSETS;
		add( nbOfRowsField , nbOfRowsFieldGbc );

		gridY ++;
		
		//------------------------- row 6 ---------------------------------
    		
		GridBagConstraints nbOfColumnsLblGbc;

		nbOfColumnsLblGbc = new GridBagConstraints();
		nbOfColumnsLblGbc.fill = GridBagConstraints.HORIZONTAL;
		nbOfColumnsLblGbc.gridx = 0; nbOfColumnsLblGbc.gridy = gridY;
		nbOfColumnsLblGbc.gridwidth = 2;
		nbOfColumnsLblGbc.weightx = 0; nbOfColumnsLblGbc.weighty = 0;
		nbOfColumnsLblGbc.insets = INSETS;
		add( nbOfColumnsLabel , nbOfColumnsLblGbc );
		
		GridBagConstraints nbOfColumnsFieldGbc;
		nbOfColumnsFieldGbc = new GridBagConstraints();
		nbOfColumnsFieldGbc.fill = GridBagConstraints.HORIZONTAL;
		nbOfColumnsFieldGbc.gridx = 2; nbOfColumnsFieldGbc.gridy = gridY;
		nbOfColumnsFieldGbc.weightx = 0; nbOfColumnsFieldGbc.weighty = 0;
		nbOfColumnsFieldGbc.insets = INSETS;
		add( nbOfColumnsField , nbOfColumnsFieldGbc );

    }
    
    /**
     * Each getter returns the live widget rather than a copy of its value, so callers read its
     * state and attach listeners to it directly.
     */
    public JCheckBox getAutomaticExtractionCheckbox() {
		return automaticExtractionCheckbox;
	}
	
	public JCheckBox getCleanUponChangeCheckbox() {
		return cleanUponChangeCheckbox;
	}
	
	public JButton getExtractionButton() {
		return extractionButton;
	}

	public JSpinner getNbOfRowsField() {
		return nbOfRowsField;
	}

	public JSpinner getNbOfColumnsField() {
		return nbOfColumnsField;
	}
	
	/**
	 * Parses the four fields and returns null if any of them fails Integer.parseInt. This happens
	 * when a field is empty, which it is until setCurrentRoiRectangle is first called, or when it
	 * holds spaces or a decimal point. For example, "10", "20", "30" and "40" give Rectangle(10,
	 * 20, 30, 40). Negative values parse without error.
	 */
	public Rectangle getCurrentRoiRectangle() {		
		Rectangle rectangle;
		try {
			int x = Integer.parseInt( x0RoiField.getText() );
			int y = Integer.parseInt( y0RoiField.getText() );
			int width = Integer.parseInt( widthRoiField.getText() );
			int height = Integer.parseInt( heightRoiField.getText() );

			rectangle = new Rectangle( x , y , width , height );
		} catch (NumberFormatException nfe) {
			rectangle = null;
		}
		return rectangle;
	}
	
	/**
	 * A null rectangle is ignored and the previous values stay shown. Writing through
	 * String.valueOf lets getCurrentRoiRectangle read back exactly the same four ints.
	 */
	public void setCurrentRoiRectangle( Rectangle rect ) {
		if ( rect != null ) {
			x0RoiField.setText( String.valueOf( rect.x ) );
			y0RoiField.setText( String.valueOf( rect.y ) );
			
			widthRoiField.setText( String.valueOf( rect.width ) );
			heightRoiField.setText( String.valueOf( rect.height ) );
		}
	}
	
	/**
	 * Expects the spinner's editor to have a JFormattedTextField as its first child, with a
	 * DefaultFormatter; this holds for the default number editor, but another editor type would
	 * throw a ClassCastException here.
	 */
	private void setCommitOnValidEdit( JSpinner spinner ) {
		JComponent comp = spinner.getEditor();
		JFormattedTextField field = (JFormattedTextField) comp.getComponent( 0 );
		DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
		formatter.setCommitsOnValidEdit( true );
	}

}
