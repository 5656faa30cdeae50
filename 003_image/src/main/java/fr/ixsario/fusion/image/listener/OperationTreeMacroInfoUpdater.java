/*
 * Reacts to selection changes in an OperationTree by computing renderer data for the selected
 * macro on a SwingWorker thread, then passing it to the UserMacrosManager renderer. valueChanged
 * cancels the worker held in the volatile updater field, starts a new one and stores it so the
 * next selection can cancel it. The worker finds the MacroNode behind a single selected macro or
 * macro-result node and, for each ResultLink[] parameter, collects the tree nodes the links lead
 * to and their qualifying ancestors. done() hands the result to the renderer on the event thread
 * unless the worker was cancelled. Tree and model are held through weak references so a pending
 * worker does not keep them reachable.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.data.NodeListData;
import fr.ixsario.fusion.image.data.RendererData;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.model.OperationTreeModel;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.OriginNode;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A {@link TreeSelectionListener} made to update the information displayed concerning the selected {@link AbstractMacro}
 */
public class OperationTreeMacroInfoUpdater implements TreeSelectionListener {

    protected final String applicationId;
    protected final UserMacrosManager userMacrosManager;
    protected final MessageManager messsageManager;
    /**
     * Volatile because it is written on the event thread and read by whichever thread calls
     * cancelUpdater; it holds the most recently started worker.
     */
    protected volatile TreeSelectionUpdater updater;

    public OperationTreeMacroInfoUpdater(final String applicationId,
            final MessageManager messsageManager, final UserMacrosManager userMacrosManager) {
        super();
        this.applicationId = applicationId;
        this.messsageManager = messsageManager;
        this.userMacrosManager = userMacrosManager;
    }

    protected void cancelUpdater() {
        // Reading the field once into a local means a concurrent reassignment cannot change the
        // value between the null check and the call.
        final TreeSelectionUpdater updater = this.updater;
        if (updater != null) {
            updater.setCanceled(true);
        }
    }

    @Override
    public void valueChanged(final TreeSelectionEvent e) {
        // Events are ignored when there is no macro manager or when the source is not an
        // OperationTree.
        if ((userMacrosManager != null) && (e != null) && (e.getSource() instanceof OperationTree)) {
            final OperationTree tree = (OperationTree) e.getSource();
            final OperationTreeModel model = tree.getModel();
            // stop any previous updater
            cancelUpdater();
            // create a new updater
            final TreeSelectionUpdater updater = new TreeSelectionUpdater(tree, model);
            updater.execute();
            // stop any other updater launched in the meantime and keep track of
            // current updater
            cancelUpdater();
            this.updater = updater;
        }
    }

    protected class TreeSelectionUpdater extends SwingWorker<RendererData, Void> implements
            ICancelable {

        /**
         * Weak references, so the tree and model can be collected while a worker is pending; if
         * either cannot be recovered, the node lookup is skipped.
         */
        protected final WeakReference<OperationTree> treeRef;
        protected final WeakReference<OperationTreeModel> modelRef;
        /**
         * Volatile because it is set from other threads and read on the worker and event threads.
         */
        protected volatile boolean canceled;

        public TreeSelectionUpdater(final OperationTree tree, final OperationTreeModel model) {
            super();
            this.treeRef = tree == null ? null : new WeakReference<OperationTree>(tree);
            this.modelRef = model == null ? null : new WeakReference<OperationTreeModel>(model);
        }

        @Override
        public void setCanceled(final boolean canceled) {
            this.canceled = canceled;
        }

        public boolean isCanceled() {
            return canceled;
        }

        @Override
        protected RendererData doInBackground() throws Exception {
            // macro, links and nodes stay null unless a macro node is found, and renderer data is
            // still built from those nulls.
            AbstractMacro macro = null;
            final OperationTree tree = ObjectUtils.recoverObject(treeRef);
            final OperationTreeModel model = ObjectUtils.recoverObject(modelRef);
            ResultLink[][] links = null;
            Collection<TreeNode>[] nodes = null;
            // Get parameters through recovered tree and model
            if ((tree != null) && (model != null) && (!isCanceled())) {
                final TreePath[] paths = tree.getSelectionPaths();
                // Only a single selected path is handled; no selection or several selections leave
                // macro null.
                if ((paths != null) && (paths.length == 1) && (!isCanceled())) {
                    final TreePath path = paths[0];
                    if ((path != null) && (!isCanceled())) {
                        MacroNode node = null;
                        if (path.getLastPathComponent() instanceof MacroNode) {
                            node = (MacroNode) path.getLastPathComponent();
                        } else if (path.getLastPathComponent() instanceof MacroResultNode) {
                            // Climbs from a macro-result node to its nearest MacroNode ancestor;
                            // for a path root, MacroNode, MacroResultNode this yields that
                            // MacroNode.
                            TreePath tmp = path;
                            while ((tmp != null)
                                    && (!(tmp.getLastPathComponent() instanceof MacroNode))) {
                                tmp = tmp.getParentPath();
                            }
                            if (tmp != null) {
                                node = (MacroNode) tmp.getLastPathComponent();
                            }
                        }
                        if ((node != null) && (!isCanceled())) {
                            final MacroData data = node.getData();
                            Object[] parameters = data == null ? null : data.getParameters();
                            macro = data == null ? null : data.getMacro();
                            if (parameters != null) {
                                // Both arrays are sized to the parameter count, so a parameter
                                // that is not a ResultLink[] leaves null slots at its own index
                                // and the indices stay aligned with the parameters.
                                links = new ResultLink[parameters.length][];
                                @SuppressWarnings("unchecked")
                                final Collection<TreeNode>[] tmpNodes = new Collection[parameters.length];
                                int index = 0;
                                for (final Object parameter : parameters) {
                                    if (isCanceled()) {
                                        // Stopping early leaves later slots null, but a cancelled
                                        // worker returns null anyway.
                                        break;
                                    }
                                    if (parameter instanceof ResultLink[]) {
                                        final ResultLink[] subLinks = (ResultLink[]) parameter;
                                        links[index] = subLinks;
                                        // A LinkedHashSet drops ancestors shared by several links
                                        // while keeping the order in which they were first
                                        // reached.
                                        final Collection<TreeNode> subNodes = new LinkedHashSet<TreeNode>(
                                                subLinks.length);
                                        for (final ResultLink link : subLinks) {
                                            DefaultMutableTreeNode tmpNode = model
                                                    .getCorrespondingNode(link);
                                            // Walks up while the node is one of these four types,
                                            // stopping at the first other type or at a null
                                            // parent, since instanceof is false for null.
                                            while ((tmpNode instanceof OperationNode)
                                                    || (tmpNode instanceof OriginNode)
                                                    || (tmpNode instanceof MacroResultNode)
                                                    || (tmpNode instanceof MacroNode)) {
                                                subNodes.add(tmpNode);
                                                tmpNode = (DefaultMutableTreeNode) tmpNode
                                                        .getParent();
                                            }
                                        }
                                        tmpNodes[index] = subNodes;
                                    }
                                    index++;
                                }
                                // nodes is assigned only when the macro data has parameters;
                                // otherwise NodeListData gets null nodes and links.
                                nodes = tmpNodes;
                            }
                        }
                    }
                }
            }
            // create RendererData
            return isCanceled() ? null : userMacrosManager.buildRendererData(macro,
                    userMacrosManager.getFilteredInput(macro), new NodeListData(nodes, links));
        }

        @Override
        protected void done() {
            // done() runs on the event thread after doInBackground finishes; a cancelled worker
            // leaves the renderer unchanged.
            if (!isCanceled()) {
                try {
                    // get wraps any exception thrown by doInBackground in an ExecutionException.
                    final RendererData data = get();
                    // Update renderer with computed data
                    if (!isCanceled()) {
                        userMacrosManager.updateRenderer(data, true, true);
                    }
                } catch (final InterruptedException e) {
                    // nothing to do
                } catch (final ExecutionException e) {
                    // Failures are logged at FINE with the underlying cause rather than the
                    // wrapper exception.
                    Logger.getLogger(applicationId).log(
                            Level.FINE,
                            messsageManager
                                    .getMessage("ImPro.Image.Macro.User.Information.Update.Error"),
                            e.getCause());
                    e.printStackTrace();
                }
                // super.done() is reached only on the not-cancelled branch.
                super.done();
            }
        }

    }

}
