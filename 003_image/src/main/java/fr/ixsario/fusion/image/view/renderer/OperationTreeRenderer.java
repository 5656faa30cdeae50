/*
 * Renders each row of the operation tree as a label whose icon, font, margin and tooltip depend on
 * the node type. The parent renderer builds the label first. This class then reads the node back
 * from the tree through the row's path, overrides the icon for known node types, and underlines
 * the text of checked nodes. Decoration alignment for the shared icons and the underlined font are
 * set up once in the static block, so every renderer instance uses the same icon objects.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.cdma.box.view.renderer.FullIconTreeCellRender;
import fr.ixsario.cdma.box.view.tree.node.AbstractCheckableNode;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.OriginNode;
import fr.ixsario.fusion.image.view.node.ResultCurveNode;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class OperationTreeRenderer extends FullIconTreeCellRender {

    private static final long serialVersionUID = -2391352573796453030L;
    /**
     * The icons are shared static instances, so the alignment changes made in the static block
     * apply to every tree that uses this renderer.
     */
    protected static final ImageIcon ROOT_ICON = GUIUtilities.DEFAULT_UTILITIES
            .getIcon("Fusion.View.Tree.Root");
    protected static final ImageIcon ROOT_ICON_EXPANDED = GUIUtilities.DEFAULT_UTILITIES
            .getIcon("Fusion.View.Tree.Root.Expanded");
    protected static final DecorableIcon FILE_ICON = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.File", "ImPro.View.Decoration.Link");
    protected static final DecorableIcon FILE_ICON_EXPANDED = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.File.Expanded", "ImPro.View.Decoration.Link");
    protected static final DecorableIcon FILE_NEXUS_ICON = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.File.Nexus", "ImPro.View.Decoration.Link");
    protected static final DecorableIcon FILE_NEXUS_ICON_EXPANDED = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.File.Nexus.Expanded",
                    "ImPro.View.Decoration.Link");
    protected static final DecorableIcon FILE_IMAGE_ICON = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.File.Image", "ImPro.View.Decoration.Link");
    protected static final ImageIcon OPERATION_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.View.Tree.Operation");
    protected static final ImageIcon MACRO_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.View.Tree.Macro");
    protected static final DecorableIcon MACRO_RESULT_ICON = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.Macro.Result", "ImPro.View.Decoration.Plugin");
    protected static final DecorableIcon MACRO_RESULT_ICON_EXPANDED = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.View.Tree.Macro.Result", "ImPro.View.Decoration.Plugin");
    protected static final ImageIcon FIT_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Fit");
    protected static final ImageIcon RESULT_CURVE_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.Fit.Result.Curves");
    protected static final Border MARGIN_BORDER = new EmptyBorder(1, 1, 1, 1);
    protected static final Border BIG_MARGIN_BORDER = new EmptyBorder(2, 2, 2, 2);
    protected static final Font CHECKED_FONT;
    static {
        FILE_ICON.setDecorationHorizontalAlignment(SwingConstants.LEFT);
        FILE_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        FILE_ICON_EXPANDED.setDecorationHorizontalAlignment(SwingConstants.LEFT);
        FILE_ICON_EXPANDED.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        FILE_NEXUS_ICON.setDecorationHorizontalAlignment(SwingConstants.LEFT);
        FILE_NEXUS_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        FILE_NEXUS_ICON_EXPANDED.setDecorationHorizontalAlignment(SwingConstants.LEFT);
        FILE_NEXUS_ICON_EXPANDED.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        FILE_IMAGE_ICON.setDecorationHorizontalAlignment(SwingConstants.LEFT);
        FILE_IMAGE_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        MACRO_RESULT_ICON.setDecorationHorizontalAlignment(SwingConstants.LEFT);
        MACRO_RESULT_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        // This is the only difference between the two macro result icons, which are built from the
        // same keys.
        MACRO_RESULT_ICON_EXPANDED.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        MACRO_RESULT_ICON_EXPANDED.setDecorationVerticalAlignment(SwingConstants.BOTTOM);

        // initialize checked font
        Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
        // The checked font is the info font with underlining added, so a checked node differs from
        // the default font in both base font and underline.
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        CHECKED_FONT = GUIUtilities.INFO_FONT.deriveFont(fontAttributes);
    }

    /**
     * Font used for every row that is not a checked node.
     */
    protected final Font defaultFont;

    public OperationTreeRenderer() {
        super();
        defaultFont = GUIUtilities.DEFAULT_FONT;
    }

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value,
            final boolean sel, final boolean expanded, final boolean leaf, final int row,
            final boolean hasFocus) {
        // The label returned by the parent renderer is reused and changed in place, so every
        // property set below must be set on each call or it will carry over from the previous row.
        JLabel component = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);
        // The tooltip is the full text the parent renderer produced for the row.
        component.setToolTipText(component.getText());
        Border border = MARGIN_BORDER;
        Icon icon = component.getIcon();
        // Both icons start as the parent renderer's icon, so a node that matches no branch below
        // keeps whatever icon the parent chose.
        Icon expandedIcon = component.getIcon();

        Font toUse = defaultFont;
        if (tree != null) {
            // The node is found again from the row index rather than from value, so the icon and
            // font follow whatever node the tree holds at that row.
            TreePath path = tree.getPathForRow(row);
            if (path != null) {
                Object node = path.getLastPathComponent();
                // The font choice is separate from the icon chain below, so any checked node is
                // underlined whatever its type.
                if ((node instanceof AbstractCheckableNode) && ((AbstractCheckableNode) node).isChecked()) {
                    toUse = CHECKED_FONT;
                }
                // The specific node types are tested before the generic DefaultMutableTreeNode
                // branch. A node that matches an earlier type never reaches the root or string
                // checks.
                if (node instanceof OperationNode) {
                    icon = OPERATION_ICON;
                    expandedIcon = OPERATION_ICON;
                    // Only operation nodes get the wider two-pixel margin; all other rows keep the
                    // one-pixel margin.
                    border = BIG_MARGIN_BORDER;
                } else if (node instanceof MacroNode) {
                    icon = MACRO_ICON;
                    expandedIcon = MACRO_ICON;
                } else if (node instanceof MacroResultNode) {
                    icon = MACRO_RESULT_ICON;
                    expandedIcon = MACRO_RESULT_ICON_EXPANDED;
                } else if (node instanceof OriginNode) {
                    // Origin nodes use the expanded file icon whether or not they are expanded.
                    icon = FILE_ICON_EXPANDED;
                    expandedIcon = FILE_ICON_EXPANDED;
                } else if (node instanceof FitNode) {
                    icon = FIT_ICON;
                    expandedIcon = FIT_ICON;
                } else if (node instanceof ResultCurveNode) {
                    icon = RESULT_CURVE_ICON;
                    expandedIcon = RESULT_CURVE_ICON;
                } else if (node instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node;
                    if (dmtn.isRoot()) {
                        icon = ROOT_ICON;
                        expandedIcon = ROOT_ICON_EXPANDED;
                    } else if (dmtn.getUserObject() instanceof String) {
                        String name = (String) dmtn.getUserObject();
                        // A string user object containing "img{" anywhere, for example "scan
                        // img{0,3}", gets the image file icon. Other strings fall back to the
                        // standard leaf or folder icons.
                        if (name.indexOf("img{") > -1) {
                            icon = FILE_IMAGE_ICON;
                            expandedIcon = FILE_IMAGE_ICON;
                        } else {
                            if (dmtn.isLeaf()) {
                                // leafIcon, closedIcon and openIcon are the parent's fields, so
                                // plain string nodes look like default tree entries.
                                icon = leafIcon;
                                expandedIcon = leafIcon;
                            } else {
                                icon = closedIcon;
                                expandedIcon = openIcon;
                            }
                        }
                    }
                }
            }
        }
        // Only one icon is applied: the expanded one when the row is expanded, otherwise the
        // collapsed one.
        if (expanded) {
            setComponentIcon(component, expandedIcon);
        } else {
            setComponentIcon(component, icon);
        }
        component.setFont(toUse);
        component.setBorder(border);
        // The tree's own tooltip is set to this row's text, so the tree shows the tooltip of the
        // row it rendered last.
        tree.setToolTipText(component.getToolTipText());
        component.revalidate();
        return component;
    }
}
