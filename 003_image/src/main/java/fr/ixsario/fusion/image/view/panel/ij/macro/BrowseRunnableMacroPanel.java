/*
 * Offers registered runnable macros and macro files from the directory in one combo, with the
 * registered macros listed first, and reports a pick to mediators as RunnableMacroInformation. A
 * file is parsed into a Macro before it counts as selected; parse failures are logged under
 * applicationId and leave the selection unchanged. Registering or forgetting a macro rebuilds the
 * combo at once, which may transmit a new selection.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro;

import fr.ixsario.fusion.image.target.IRunnableMacroTarget;
import fr.ixsario.fusion.image.target.info.RunnableMacroInformation;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.Macro;
import fr.ixsario.ij.macro.exception.MacroHeaderException;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

public class BrowseRunnableMacroPanel extends AbstractBrowseMacroPanel implements IRunnableMacroTarget {
    
    private static final long serialVersionUID = 858403346860946826L;
    
    /**
     * Built by ImProUtils.generateTreeSetWithMacroCollator; beforeFileAdding copies its iteration
     * order into the combo on every rebuild.
     */
    private final Collection<AbstractRunnableMacro> registeredMacros;
    private final String applicationId;
    
    public BrowseRunnableMacroPanel(String applicationId, String macroDirectory, MessageManager messageManager) {
        super(macroDirectory, messageManager);
        this.applicationId = applicationId;
        registeredMacros = ImProUtils.generateTreeSetWithMacroCollator();
    }

    public void registerMacro(AbstractRunnableMacro macro) {
        if (macro != null) {
            registeredMacros.add(macro);
            updateMacroComboContent();
        }
    }
    
    public void forgetMacro(AbstractRunnableMacro macro) {
        if (macro != null) {
            registeredMacros.remove(macro);
            updateMacroComboContent();
        }
    }
    
    @Override
    protected void beforeFileAdding() {
        // Runs after the base class has cleared the combo and before it adds the files, so
        // registered macros always come before the files.
        for (AbstractRunnableMacro macro : registeredMacros) {
            macroCombo.addItem(macro);
        }
    }

    @Override
    protected void prepareMacroFileChooser(JFileChooser fc) {
        // nothing to do
    }

    /**
     * Returns clone() of a registered macro rather than the combo's own instance, a freshly parsed
     * Macro for a file entry, and null for the no-data text or for a file whose header cannot be
     * parsed.
     */
    public AbstractRunnableMacro getSelectedMacro() {
        AbstractRunnableMacro macro;
        Object item = macroCombo.getSelectedItem();
        if (item instanceof AbstractRunnableMacro) {
            macro = ((AbstractRunnableMacro) item).clone();
        }
        else if (item instanceof File) {
            String path = ((File) item).getAbsolutePath();
            try {
                macro = new Macro(path, true);
            } catch (MacroHeaderException e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Analyze"), path), e);
                macro = null;
            }
        }
        else {
            macro = null;
        }
        return macro;
    }
    
    /**
     * Matches an entry by exact class and equal getMacro() value, not by identity, so an
     * equivalent macro from a mediator selects the registered one. With no match nothing changes
     * and no event is sent; mediators receive a clone of the combo entry.
     */
    protected void setSelectedMacro(AbstractRunnableMacro macro, boolean withEvent) {
        if (macro != null) {
            AbstractRunnableMacro toTransmit = null;
            for (int i = 0; i < macroCombo.getItemCount(); i++) {
                Object item = macroCombo.getItemAt(i);
                if (item instanceof AbstractRunnableMacro) {
                    AbstractRunnableMacro tmp = (AbstractRunnableMacro) item;
                    if (macro.getClass().equals(tmp.getClass()) && ObjectUtils.sameObject(macro.getMacro(), tmp.getMacro())) {
                        toTransmit = tmp;
                        break;
                    }
                }
            }
            if (toTransmit != null) {
                if (toTransmit != macroCombo.getSelectedItem()) {
                    macroCombo.setSelectedItem(toTransmit);
                    revalidate();
                    repaint();
                }
                if (withEvent) {
                    warnMediators(toTransmit.clone());
                }
            }
        }
    }

    @Override
    protected void setSelectedFile(File file, boolean withEvent) {
        // The file must parse as a Macro and already be in the combo, because no directory switch
        // happens here; otherwise the call changes nothing apart from the log entry.
        if (file != null) {
            String path = file.getAbsolutePath();
            Macro macro;
            try {
                macro = new Macro(path, true);
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Analyze"), path), e);
                macro = null;
            }
            if (macro != null) {
                int index = -1;
                for (int i = 0; i < macroCombo.getItemCount(); i++) {
                    if (file.equals(macroCombo.getItemAt(i))) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    if (index != macroCombo.getSelectedIndex()) {
                        macroCombo.setSelectedIndex(index);
                        revalidate();
                        repaint();
                    }
                    // Mediators are warned even when the entry was already selected.
                    if (withEvent) {
                        warnMediators(macro);
                    }
                }
            }
        }
    }

    @Override
    protected File computeFileToSelect() {
        // Only a selected file is proposed after a directory change; a registered macro or the
        // placeholder gives null, so the base class falls back to the newest file.
        File toSelect;
        Object item = macroCombo.getSelectedItem();
        if (item instanceof File) {
            toSelect = (File) item;
        }
        else {
            toSelect = null;
        }
        return toSelect;
    }

    @Override
    protected void transmitMacro(Object selectedItem) {
        if (selectedItem instanceof File) {
            setSelectedFile((File) selectedItem, true);
        }
        else if (selectedItem instanceof AbstractRunnableMacro) {
            setSelectedMacro((AbstractRunnableMacro) selectedItem, true);
        }
    }
    
    protected void warnMediators(AbstractRunnableMacro macro) {
        targetDelegate.warnMediators(new RunnableMacroInformation(this, macro));
    }

    @Override
    public void setRunnableMacro(AbstractRunnableMacro macro) {
        // The macro is pushed from a mediator, so no event is sent back.
        setSelectedMacro(macro, false);
    }

}
