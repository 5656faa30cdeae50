// Stand-in for the outside library fr.ixsario.lib.project (AWT layouts): written from its callers.
package fr.ixsario.lib.project.awt.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays components out in one column, from top to bottom, each at its preferred height and
 * stretched to the container's width (less the horizontal gap on both sides). The column is put at
 * the top, the middle or the bottom of the container according to the alignment.
 */
public class VerticalFlowLayout implements LayoutManager, java.io.Serializable {

    private static final long serialVersionUID = -3011962911366916463L;

    /** Column at the top of the container. */
    public static final int TOP = 0;
    /** Column in the middle of the container. */
    public static final int CENTER = 1;
    /** Column at the bottom of the container. */
    public static final int BOTTOM = 2;

    private int alignment;
    private int hgap;
    private int vgap;

    /**
     * A top aligned layout with 5 pixel gaps.
     */
    public VerticalFlowLayout() {
        this(TOP, 5, 5);
    }

    /**
     * @param alignment {@link #TOP}, {@link #CENTER} or {@link #BOTTOM}
     */
    public VerticalFlowLayout(int alignment) {
        this(alignment, 5, 5);
    }

    /**
     * @param alignment {@link #TOP}, {@link #CENTER} or {@link #BOTTOM}
     * @param hgap The gap on the left and right of the components
     * @param vgap The gap above, between and below the components
     */
    public VerticalFlowLayout(int alignment, int hgap, int vgap) {
        this.alignment = alignment;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getHgap() {
        return hgap;
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
    }

    public int getVgap() {
        return vgap;
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // no constraint
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // no constraint
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int width = 0;
            int height = vgap;
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
                    width = Math.max(width, size.width);
                    height += size.height + vgap;
                }
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + 2 * hgap + insets.left + insets.right,
                    height + insets.top + insets.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = Math.max(0, parent.getWidth() - insets.left - insets.right - 2 * hgap);
            int used = vgap;
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    used += component.getPreferredSize().height + vgap;
                }
            }
            int free = parent.getHeight() - insets.top - insets.bottom - used;
            int y = insets.top + vgap;
            if (free > 0) {
                if (alignment == CENTER) {
                    y += free / 2;
                } else if (alignment == BOTTOM) {
                    y += free;
                }
            }
            for (Component component : parent.getComponents()) {
                if (component.isVisible()) {
                    int height = component.getPreferredSize().height;
                    component.setBounds(insets.left + hgap, y, width, height);
                    y += height + vgap;
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[alignment=" + alignment + ",hgap=" + hgap + ",vgap=" + vgap + "]";
    }

}
