/*
 * Image viewer that registers its ROI generators with tooltips read from MESSAGES and forces the
 * logarithmic-scale converter minimum after settings load. It also adjusts the validated ROI
 * before mask edits. Before adding to the mask, a validated ROI found among the inner ROIs is
 * reversed. Before removing from the mask, a validated ROI found among the outer ROIs is reversed,
 * but only when a mask exists. Both mask methods then defer to the superclass.
 */
package fr.ixsario.fusion.image.view.component;

import fr.ixsario.comete.swing.image.util.ij.roi.DualProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.ZoomRoiGenerator;
import fr.ixsario.fusion.image.util.AutoSelectInnerRoiGenerator;
import fr.ixsario.fusion.image.util.LineProfileWithModeRoiGenerator;
import fr.ixsario.fusion.image.view.image.FoxtrotAutoFocusRoiGenerator;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.panel.LogPanel;

import ij.gui.Roi;

public class FoxtrotImageViewer extends ImProImageViewer {


    private static final long serialVersionUID = 3263290272628326210L;

    public FoxtrotImageViewer(MessageManager messageManager, MessageManager defaultManager, LogPanel logPanel) {
        super(messageManager, defaultManager, logPanel,null);
    }

    protected void registerRoiGenerators() {

        this.registerRoiGenerator(new AutoSelectInnerRoiGenerator(null, MESSAGES
                .getString("ImageJViewer.Action.SelectionMode.Tooltip")));
        this.registerRoiGenerator(new ZoomRoiGenerator(null, MESSAGES
                .getString("ImageJViewer.Action.ZoomMode.Tooltip")));
        // Gets this viewer, unlike the two generators above, and its constructor fixes the
        // contrast mode to ImageViewer.CONTRAST_DEFAULT.
        this.registerRoiGenerator(new FoxtrotAutoFocusRoiGenerator(this, null, MESSAGES
                .getString("ImageJViewer.Action.Contrast.5-95.Tooltip")));
        this.registerRoiGenerator(new LineProfileWithModeRoiGenerator(MESSAGES.getString("ImageJViewer.Action.LineProfileMode.Text"),
                MESSAGES.getString("ImageJViewer.Action.LineProfileMode.Tooltip"), this));
        this.registerRoiGenerator(new DualProfileRoiGenerator(MESSAGES.getString("ImageJViewer.Action.DualProfile.Text"), 
        		MESSAGES.getString("ImageJViewer.Action.DualProfile.Tooltip"),this));
    }
    
    
    @Override
    public void loadSettings(String filename) {
    	// Runs first so that the flag set below stays on whatever the loaded file holds.
    	super.loadSettings(filename);
    	//to always bound image converter for logarithmic minimum.
        setUseImageConverterMinimumInLogScale(true);
		
    }
    
    
    @Override
    public synchronized void addToMask(){
    	
    	// Reversal happens before super.addToMask(), so the superclass sees the ROI in its
    	// reversed state.
    	if(this.getRoiManager().getValidatedRoi()!=null) {
	    	Roi roi=this.getRoiManager().getValidatedRoi();
	    	if(this.getRoiManager().getInnerRois().contains(roi)) {
	    		this.getRoiManager().reverseValidatedRoi(roi);
	    	}
    	}
    	
    	super.addToMask();
    }
    

    @Override
    public synchronized void removeFromMask() {
    	// Without a mask, the ROI is left as it is and only the superclass call runs.
    	if(getMask()!=null)
    		if(this.getRoiManager().getValidatedRoi()!=null){
	    		Roi roi=this.getRoiManager().getValidatedRoi();
	    		if(this.getRoiManager().getOuterRois().contains(roi)) {
	    				this.getRoiManager().reverseValidatedRoi(roi);
	    		}
    		}
    	super.removeFromMask();
    }
    
    
}
