package fr.ixsario.fusion.view;

import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.cdma.box.controller.BasicUriController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.service.BasicKey;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.cdma.Factory;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

/**
 * A tree of the files under a top directory, to choose the data file to open. The chosen file is
 * given by the URI source and, in {@link UriSelectionMode#MODE_EXPERIMENT}, where each data file
 * shows its experiments, the chosen experiment by the name source (set before the URI).
 */
public class UriView extends JPanel implements IBooleanTarget {

    private static final long serialVersionUID = -3979437221946521213L;

    /**
     * What the tree lets choose.
     */
    public static enum UriSelectionMode {
        /** Files only. */
        MODE_BROWSE,
        /** Files and the experiments they hold. */
        MODE_EXPERIMENT
    }

    /** Files shown when no filter is given: NeXus and HDF5 files. */
    protected static final FileFilter NEXUS_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName().toLowerCase();
            return file.isDirectory() || name.endsWith(".nxs") || name.endsWith(".nx") || name.endsWith(".h5")
                    || name.endsWith(".hdf5") || name.endsWith(".hdf");
        }

        @Override
        public String getDescription() {
            return "NeXus";
        }
    };

    protected final String applicationId;
    protected final CDMAKeyFactory keyFactory;
    protected final BasicUriController uriController;
    protected final FileFilter fileFilter;
    protected final MessageManager messageManager;
    protected final TargetDelegate delegate;
    protected final BasicDataSource<URI> uriSource;
    protected final BasicDataSource<String> nameSource;
    protected final DefaultTreeModel treeModel;
    protected final JTree tree;
    protected final JScrollPane treeScrollPane;
    protected final JPanel toolPanel;
    protected final JTextField topField;
    protected UriSelectionMode selectionMode;
    protected File topDirectory;
    protected boolean selected;

    /**
     * @param applicationId The id of the program, that names its logger.
     * @param keyFactory The {@link CDMAKeyFactory} that tells which groups of a file are
     *            experiments.
     * @param uriController The controller that takes the URI of this view to its targets, used to
     *            give a URI again; may be <code>null</code>.
     * @param topUri The first top directory; may be <code>null</code>.
     * @param fileFilter The files to show; <code>null</code> for NeXus files.
     * @param messageManager The {@link MessageManager} of the texts.
     */
    public UriView(String applicationId, CDMAKeyFactory keyFactory, BasicUriController uriController, String topUri,
            FileFilter fileFilter, MessageManager messageManager) {
        super(new BorderLayout());
        this.applicationId = applicationId;
        this.keyFactory = keyFactory;
        this.uriController = uriController;
        this.fileFilter = fileFilter == null ? NEXUS_FILTER : fileFilter;
        this.messageManager = messageManager;
        delegate = new TargetDelegate();
        uriSource = new BasicDataSource<URI>(new BasicKey(applicationId + "_uri"));
        nameSource = new BasicDataSource<String>(new BasicKey(applicationId + "_experimentName"));
        selectionMode = UriSelectionMode.MODE_BROWSE;
        selected = true;
        treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
        tree = new JTree(treeModel);
        tree.setRootVisible(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                fillNode((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
                // nothing to do
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = tree.getSelectionPath();
                if ((path != null) && e.isAddedPath(path)) {
                    sendNode((DefaultMutableTreeNode) path.getLastPathComponent());
                }
            }
        });
        treeScrollPane = new JScrollPane(tree);
        topField = new JTextField();
        topField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTopUri(topField.getText());
            }
        });
        JButton refreshButton = new JButton(
                messageManager == null ? "Refresh" : messageManager.getMessage("fr.ixsario.fusion.view.UriView.refresh"));
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTopUri(topDirectory == null ? null : topDirectory.getAbsolutePath());
            }
        });
        toolPanel = new JPanel(new BorderLayout());
        toolPanel.add(topField, BorderLayout.CENTER);
        toolPanel.add(refreshButton, BorderLayout.EAST);
        add(toolPanel, BorderLayout.NORTH);
        add(treeScrollPane, BorderLayout.CENTER);
        setTopUri(topUri);
    }

    /**
     * A tree node of a file, or of an experiment (then its user object is an {@link Experiment}).
     */
    protected static class Experiment {
        private final File file;
        private final String name;

        public Experiment(File file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A file as tree node value, shown by its name.
     */
    protected static class FileItem {
        private final File file;

        public FileItem(File file) {
            this.file = file;
        }

        @Override
        public String toString() {
            return file.getName().isEmpty() ? file.getAbsolutePath() : file.getName();
        }
    }

    protected DefaultMutableTreeNode createFileNode(File file) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileItem(file));
        if (file.isDirectory() || (selectionMode == UriSelectionMode.MODE_EXPERIMENT)) {
            // filled when expanded
            node.add(new DefaultMutableTreeNode());
        }
        return node;
    }

    /**
     * Fills a node when first expanded: the files of a directory, or the experiments of a file.
     */
    protected void fillNode(DefaultMutableTreeNode node) {
        if ((node.getChildCount() == 1)
                && (((DefaultMutableTreeNode) node.getFirstChild()).getUserObject() == null)
                && (node.getUserObject() instanceof FileItem)) {
            node.removeAllChildren();
            File file = ((FileItem) node.getUserObject()).file;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File child : files) {
                        if (!child.isHidden() && fileFilter.accept(child)) {
                            node.add(createFileNode(child));
                        }
                    }
                }
            } else {
                for (String name : readExperimentNames(file)) {
                    node.add(new DefaultMutableTreeNode(new Experiment(file, name), false));
                }
            }
            treeModel.nodeStructureChanged(node);
        }
    }

    /**
     * Returns the names of the experiments a file holds.
     */
    protected Collection<String> readExperimentNames(File file) {
        Collection<String> names = new ArrayList<String>();
        try {
            IDataset dataset = Factory.openDataset(file.toURI());
            try {
                for (IGroup group : dataset.getRootGroup().getGroupList()) {
                    if ((keyFactory == null) || keyFactory.isExperiment(group)) {
                        names.add(group.getShortName());
                    }
                }
            } finally {
                dataset.close();
            }
        } catch (Exception e) {
            Logger.getLogger(applicationId == null ? getClass().getName() : applicationId).log(Level.WARNING,
                    "Failed to read the experiments of " + file, e);
        }
        return names;
    }

    /**
     * Gives the file, or experiment, of a node through the sources.
     */
    protected void sendNode(DefaultMutableTreeNode node) {
        Object value = node.getUserObject();
        if (value instanceof Experiment) {
            Experiment experiment = (Experiment) value;
            nameSource.setData(experiment.name);
            uriSource.setData(experiment.file.toURI());
        } else if ((value instanceof FileItem) && ((FileItem) value).file.isFile()) {
            nameSource.setData(null);
            uriSource.setData(((FileItem) value).file.toURI());
        }
    }

    public AbstractDataSource<URI> getUriSource() {
        return uriSource;
    }

    public AbstractDataSource<String> getNameSource() {
        return nameSource;
    }

    public UriSelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(UriSelectionMode selectionMode) {
        this.selectionMode = selectionMode == null ? UriSelectionMode.MODE_BROWSE : selectionMode;
        setTopUri(topDirectory == null ? null : topDirectory.getAbsolutePath());
    }

    /**
     * Returns the top directory of the tree.
     * 
     * @return A {@link URI}, <code>null</code> when there is none.
     */
    public URI getTopUri() {
        return topDirectory == null ? null : topDirectory.toURI();
    }

    /**
     * Sets the top directory of the tree (a file gives its directory).
     * 
     * @param path The path, <code>null</code> or empty for none.
     */
    public void setTopUri(String path) {
        File top = (path == null) || path.trim().isEmpty() ? null : new File(path.trim());
        if ((top != null) && top.isFile()) {
            top = top.getParentFile();
        }
        topDirectory = top;
        topField.setText(top == null ? null : top.getAbsolutePath());
        DefaultMutableTreeNode root = top == null ? new DefaultMutableTreeNode() : createFileNode(top);
        treeModel.setRoot(root);
        if (top != null) {
            fillNode(root);
            tree.expandPath(new TreePath(root));
        }
    }

    /**
     * Returns the files selected in the tree, the files of the selected experiments included.
     * 
     * @return A {@link Collection} of {@link URI}.
     */
    public Collection<URI> getSelectedExperimentURIs() {
        Collection<URI> uris = new LinkedHashSet<URI>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                Object value = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                if (value instanceof Experiment) {
                    uris.add(((Experiment) value).file.toURI());
                } else if ((value instanceof FileItem) && ((FileItem) value).file.isFile()) {
                    uris.add(((FileItem) value).file.toURI());
                }
            }
        }
        return uris;
    }

    /**
     * Opens a file: gives it through the URI source, again when it is already the current one (a
     * multi-loading connects each chosen file in turn, the current one included).
     * 
     * @param uri The file.
     * @param select Whether to select it in the tree too (a multi-loading keeps the tree selection
     *            it goes through).
     */
    public void connectUri(URI uri, boolean select) {
        boolean same = (uri == null) ? uriSource.getData() == null : uri.equals(uriSource.getData());
        DefaultMutableTreeNode node = select ? findNode(uri) : null;
        if (node != null) {
            tree.setSelectionPath(new TreePath(node.getPath()));
        }
        nameSource.setData(null);
        uriSource.setIgnoreDuplicationTest(same);
        uriSource.setData(uri);
        uriSource.setIgnoreDuplicationTest(false);
    }

    protected DefaultMutableTreeNode findNode(URI uri) {
        DefaultMutableTreeNode found = null;
        if (uri != null) {
            Enumeration<?> nodes = ((DefaultMutableTreeNode) treeModel.getRoot()).breadthFirstEnumeration();
            while (nodes.hasMoreElements() && (found == null)) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                if ((node.getUserObject() instanceof FileItem)
                        && uri.equals(((FileItem) node.getUserObject()).file.toURI())) {
                    found = node;
                }
            }
        }
        return found;
    }

    public void setExperimentTreeToolPanelVisible(boolean visible) {
        toolPanel.setVisible(visible);
    }

    public void setScrollBarsBackground(Color background) {
        treeScrollPane.getVerticalScrollBar().setBackground(background);
        treeScrollPane.getHorizontalScrollBar().setBackground(background);
    }

    /**
     * Forgets the tree and the chosen file.
     */
    public void clean() {
        tree.clearSelection();
        treeModel.setRoot(new DefaultMutableTreeNode());
        topDirectory = null;
        nameSource.setData(null);
        uriSource.setData(null);
    }

    /**
     * Returns whether files can be chosen.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Lets files be chosen or not, like while a file is being loaded.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        tree.setEnabled(selected);
        topField.setEnabled(selected);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        delegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        delegate.removeMediator(mediator);
    }

}
