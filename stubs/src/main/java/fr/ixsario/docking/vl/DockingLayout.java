// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): the layout of
// a docking area (splits and tab groups of view ids), read from and written to XML.
package fr.ixsario.docking.vl;

import fr.ixsario.docking.exception.DockingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * The layout of a docking area: a tree of splits and tab groups of view ids. Its XML form:
 * 
 * <pre>
 * &lt;docking&gt;
 *   &lt;split orientation="horizontal" ratio="0.25"&gt;
 *     &lt;tabs&gt;&lt;view id="fileView"/&gt;&lt;view id="acquisition"/&gt;&lt;/tabs&gt;
 *     &lt;split orientation="vertical" ratio="0.7"&gt;
 *       &lt;tabs selected="imageViewer" default="true"&gt;&lt;view id="imageViewer"/&gt;&lt;/tabs&gt;
 *       &lt;tabs&gt;&lt;view id="logView" visible="false"/&gt;&lt;/tabs&gt;
 *     &lt;/split&gt;
 *   &lt;/split&gt;
 * &lt;/docking&gt;
 * </pre>
 * 
 * A split has two children; "horizontal" puts them side by side, and ratio is the share of the
 * first one. Views that the layout does not name go to the tab group marked default="true", or to
 * the first tab group.
 */
public class DockingLayout {

    public static final String ROOT = "docking";
    public static final String SPLIT = "split";
    public static final String TABS = "tabs";
    public static final String VIEW = "view";

    private DockingLayout() {
        // utility class
    }

    /** A node of the layout tree */
    public abstract static class Node {
    }

    /** Two nodes side by side (horizontal) or one above the other */
    public static class Split extends Node {
        public boolean horizontal;
        public double ratio = 0.5;
        public Node first, second;

        public Split(boolean horizontal, double ratio, Node first, Node second) {
            this.horizontal = horizontal;
            this.ratio = ratio;
            this.first = first;
            this.second = second;
        }
    }

    /** Views shown as tabs, in order */
    public static class Group extends Node {
        public final List<String> ids = new ArrayList<String>();
        public final Set<String> hidden = new LinkedHashSet<String>();
        public String selected;
        public boolean defaultGroup;
    }

    /**
     * @return the groups of a tree, in order
     */
    public static List<Group> getGroups(Node node) {
        List<Group> groups = new ArrayList<Group>();
        collect(node, groups);
        return groups;
    }

    private static void collect(Node node, List<Group> groups) {
        if (node instanceof Group) {
            groups.add((Group) node);
        } else if (node instanceof Split) {
            collect(((Split) node).first, groups);
            collect(((Split) node).second, groups);
        }
    }

    /**
     * @return the group holding an id, or null
     */
    public static Group findGroup(Node root, String id) {
        Group result = null;
        for (Group group : getGroups(root)) {
            if (group.ids.contains(id)) {
                result = group;
                break;
            }
        }
        return result;
    }

    /**
     * @return the group where views the layout does not name go
     */
    public static Group getDefaultGroup(Node root) {
        List<Group> groups = getGroups(root);
        Group result = groups.isEmpty() ? null : groups.get(0);
        for (Group group : groups) {
            if (group.defaultGroup) {
                result = group;
                break;
            }
        }
        return result;
    }

    /**
     * Reads a layout from its XML bytes.
     */
    public static Node read(byte[] data) throws DockingException {
        if ((data == null) || (data.length == 0)) {
            throw new DockingException("Empty docking layout");
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setExpandEntities(false);
            Document document = builder.build(new ByteArrayInputStream(data));
            Element root = document.getRootElement();
            if (!ROOT.equals(root.getName()) || (root.getChildren().size() != 1)) {
                throw new DockingException("A docking layout is a <" + ROOT + "> element with one child");
            }
            Node node = readNode(root.getChildren().get(0));
            if (getGroups(node).isEmpty()) {
                throw new DockingException("A docking layout needs at least one <" + TABS + "> element");
            }
            return node;
        } catch (JDOMException | IOException e) {
            throw new DockingException("Invalid docking layout: " + e.getMessage(), e);
        }
    }

    private static Node readNode(Element element) throws DockingException {
        Node node;
        if (SPLIT.equals(element.getName())) {
            List<Element> children = element.getChildren();
            if (children.size() != 2) {
                throw new DockingException("A <" + SPLIT + "> element needs two children");
            }
            double ratio;
            try {
                ratio = Double.parseDouble(element.getAttributeValue("ratio", "0.5"));
            } catch (NumberFormatException e) {
                throw new DockingException("Invalid split ratio: " + element.getAttributeValue("ratio"), e);
            }
            if (Double.isNaN(ratio) || (ratio < 0) || (ratio > 1)) {
                ratio = 0.5;
            }
            boolean horizontal = !"vertical".equalsIgnoreCase(element.getAttributeValue("orientation"));
            node = new Split(horizontal, ratio, readNode(children.get(0)), readNode(children.get(1)));
        } else if (TABS.equals(element.getName())) {
            Group group = new Group();
            group.selected = element.getAttributeValue("selected");
            group.defaultGroup = Boolean.parseBoolean(element.getAttributeValue("default"));
            for (Element view : element.getChildren(VIEW)) {
                String id = view.getAttributeValue("id");
                if (id != null) {
                    group.ids.add(id);
                    if ("false".equalsIgnoreCase(view.getAttributeValue("visible"))) {
                        group.hidden.add(id);
                    }
                }
            }
            node = group;
        } else {
            throw new DockingException("Unknown docking layout element: <" + element.getName() + ">");
        }
        return node;
    }

    /**
     * Writes a layout as XML bytes (UTF-8).
     */
    public static byte[] write(Node node) throws DockingException {
        Element root = new Element(ROOT);
        root.addContent(writeNode(node));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        } catch (IOException e) {
            throw new DockingException("Cannot write docking layout", e);
        }
        return out.toByteArray();
    }

    private static Element writeNode(Node node) {
        Element element;
        if (node instanceof Split) {
            Split split = (Split) node;
            element = new Element(SPLIT);
            element.setAttribute("orientation", split.horizontal ? "horizontal" : "vertical");
            element.setAttribute("ratio", Double.toString(split.ratio));
            element.addContent(writeNode(split.first));
            element.addContent(writeNode(split.second));
        } else {
            Group group = (Group) node;
            element = new Element(TABS);
            if (group.selected != null) {
                element.setAttribute("selected", group.selected);
            }
            if (group.defaultGroup) {
                element.setAttribute("default", "true");
            }
            for (String id : group.ids) {
                Element view = new Element(VIEW);
                view.setAttribute("id", id);
                if (group.hidden.contains(id)) {
                    view.setAttribute("visible", "false");
                }
                element.addContent(view);
            }
        }
        return element;
    }

}
