package fr.ixsario.fusion.view;

import fr.ixsario.cdma.box.manager.AcquisitionManager;
import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An {@link AcquisitionLoadingView} that shows nothing: it only gives the loading state, for the
 * programs that show the acquisition elsewhere.
 */
public class FakeAcquisitionLoadingView extends AcquisitionLoadingView {

    private static final long serialVersionUID = -6766766009566209385L;

    public FakeAcquisitionLoadingView(String applicationId, AcquisitionManager acquisitionManager,
            MessageManager messageManager, ProgressDialogContainer progressDialogContainer) {
        super(applicationId, acquisitionManager, messageManager, progressDialogContainer);
    }

    @Override
    protected void initComponents() {
        // nothing to show
    }

}
