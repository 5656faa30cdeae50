// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): ROI and plug-in macro text helpers.
package fr.ixsario.comete.swing.image.util.ij;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.comete.swing.image.util.ij.plugin.DisplayMask;
import fr.ixsario.comete.swing.image.util.ij.plugin.LoadMaskAddPlugin;
import fr.ixsario.comete.swing.image.util.ij.plugin.LoadMaskPlugin;
import fr.ixsario.comete.swing.image.util.ij.plugin.SelectRoiPlugin;
import fr.ixsario.comete.swing.image.util.ij.plugin.SetSectorPlugin;
import fr.ixsario.comete.swing.image.util.ij.plugin.ValidateOuterRoiPlugin;
import fr.ixsario.comete.swing.image.util.ij.plugin.ValidateRoiPlugin;

import ij.Menus;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes ROIs and plug-in calls as macro text, and reads ROIs back. The macro language has two
 * kinds of statements: run("command", "argument"); and ROI lines, which are those of ImageJ's
 * macro language: makeRectangle(x, y, width, height); makeOval(x, y, width, height);
 * makeLine(x1, y1, x2, y2); makePoint(x, y); makePolygon(x1, y1, x2, y2, ...); each ROI line may be
 * followed by run("validateInnerRoi"); or run("validateOuterRoi");.
 */
public class RoiAndPluginUtil {

    public static final String MAKE_RECTANGLE = "makeRectangle";
    public static final String MAKE_OVAL = "makeOval";
    public static final String MAKE_LINE = "makeLine";
    public static final String MAKE_POINT = "makePoint";
    public static final String MAKE_POLYGON = "makePolygon";

    private RoiAndPluginUtil() {
    }

    /**
     * @param commandName The plug-in command
     * @param argument The argument, may be <code>null</code>
     * @return run("commandName", "argument"); followed by a new line (no argument part when the
     *         argument is <code>null</code>)
     */
    public static String plugInFilterToString(String commandName, String argument) {
        StringBuilder builder = new StringBuilder("run(\"").append(commandName).append('"');
        if (argument != null) {
            builder.append(", \"").append(argument.replace("\"", "'")).append('"');
        }
        return builder.append(");\n").toString();
    }

    public static String plugInFilterToString(CometePlugInFilter plugin, String argument) {
        return plugInFilterToString(plugin.getCommandName(), argument);
    }

    /**
     * @return The default plug-ins of the viewers, class name by command
     */
    public static Map<String, String> getDefaultPlugins() {
        Map<String, String> plugins = new LinkedHashMap<String, String>();
        plugins.put(DisplayMask.COMMAND_NAME, DisplayMask.class.getName());
        plugins.put(LoadMaskPlugin.COMMAND_NAME, LoadMaskPlugin.class.getName());
        plugins.put(LoadMaskAddPlugin.COMMAND_NAME, LoadMaskAddPlugin.class.getName());
        plugins.put(SetSectorPlugin.COMMAND_NAME, SetSectorPlugin.class.getName());
        plugins.put(ValidateRoiPlugin.COMMAND_NAME, ValidateRoiPlugin.class.getName());
        plugins.put(ValidateOuterRoiPlugin.COMMAND_NAME, ValidateOuterRoiPlugin.class.getName());
        plugins.put(SelectRoiPlugin.COMMAND_NAME, SelectRoiPlugin.class.getName());
        return plugins;
    }

    /**
     * Registers the default plug-ins as ImageJ commands (the command table is created when ImageJ
     * has none yet, as when no ImageJ window runs).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static synchronized void registerDefaultPlugins() {
        Hashtable commands = Menus.getCommands();
        if (commands == null) {
            try {
                Field field = Menus.class.getDeclaredField("pluginsTable");
                field.setAccessible(true);
                commands = new Hashtable();
                field.set(null, commands);
            } catch (Exception e) {
                commands = null;
            }
        }
        if (commands != null) {
            commands.putAll(getDefaultPlugins());
        }
    }

    /**
     * @return The macro lines of a ROI, with its validation. The validated ROI of a viewer that
     *         combines several ROIs gives the lines of each of them.
     */
    public static StringBuilder roiToStringBuilder(IMaskedImageViewer viewer, Roi roi) {
        StringBuilder builder = new StringBuilder();
        IJRoiManager roiManager = viewer == null ? null : viewer.getRoiManager();
        if (roi != null) {
            if ((roiManager != null) && (roi instanceof ShapeRoi) && (roi == roiManager.getValidatedRoi())) {
                for (Roi inner : roiManager.getInnerRois()) {
                    appendRoi(builder, inner, ValidateRoiPlugin.COMMAND_NAME);
                }
                for (Roi outer : roiManager.getOuterRois()) {
                    appendRoi(builder, outer, ValidateOuterRoiPlugin.COMMAND_NAME);
                }
            } else {
                String validation = null;
                if (roiManager != null) {
                    if (contains(roiManager.getInnerRois(), roi)) {
                        validation = ValidateRoiPlugin.COMMAND_NAME;
                    } else if (contains(roiManager.getOuterRois(), roi)) {
                        validation = ValidateOuterRoiPlugin.COMMAND_NAME;
                    }
                }
                appendRoi(builder, roi, validation);
            }
        }
        return builder;
    }

    private static boolean contains(List<Roi> rois, Roi roi) {
        boolean found = false;
        for (Roi item : rois) {
            found |= item == roi;
        }
        return found;
    }

    private static void appendRoi(StringBuilder builder, Roi roi, String validation) {
        builder.append(roiToString(roi)).append('\n');
        if (validation != null) {
            builder.append(plugInFilterToString(validation, null));
        }
    }

    /**
     * @return The make... line of a ROI
     */
    public static String roiToString(Roi roi) {
        StringBuilder builder = new StringBuilder();
        Rectangle bounds = roi.getBounds();
        switch (roi.getType()) {
            case Roi.RECTANGLE:
                builder.append(MAKE_RECTANGLE).append('(').append(bounds.x).append(", ").append(bounds.y).append(", ")
                        .append(bounds.width).append(", ").append(bounds.height).append(')');
                break;
            case Roi.OVAL:
                builder.append(MAKE_OVAL).append('(').append(bounds.x).append(", ").append(bounds.y).append(", ")
                        .append(bounds.width).append(", ").append(bounds.height).append(')');
                break;
            case Roi.LINE:
                Line line = (Line) roi;
                builder.append(MAKE_LINE).append('(').append(format(line.x1d)).append(", ").append(format(line.y1d))
                        .append(", ").append(format(line.x2d)).append(", ").append(format(line.y2d)).append(')');
                break;
            case Roi.POINT:
                builder.append(MAKE_POINT).append('(').append(bounds.x).append(", ").append(bounds.y).append(')');
                break;
            default:
                Polygon polygon = roi.getPolygon();
                builder.append(MAKE_POLYGON).append('(');
                for (int i = 0; i < polygon.npoints; i++) {
                    if (i > 0) {
                        builder.append(", ");
                    }
                    builder.append(polygon.xpoints[i]).append(", ").append(polygon.ypoints[i]);
                }
                builder.append(')');
                break;
        }
        return builder.append(';').toString();
    }

    private static String format(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.US, "%s", value);
    }

    /**
     * @param line A make... line (the trailing ';' is optional)
     * @return The ROI, or <code>null</code> when the line is no valid ROI line
     */
    public static Roi parseRoi(String line) {
        Roi roi = null;
        if (line != null) {
            String text = line.trim();
            int open = text.indexOf('('), close = text.lastIndexOf(')');
            if ((open > 0) && (close > open)) {
                String name = text.substring(0, open).trim();
                String[] parts = text.substring(open + 1, close).split(",");
                double[] values = new double[parts.length];
                try {
                    for (int i = 0; i < parts.length; i++) {
                        values[i] = Double.parseDouble(parts[i].trim());
                    }
                    roi = buildRoi(name, values);
                } catch (NumberFormatException e) {
                    roi = null;
                }
            }
        }
        return roi;
    }

    private static Roi buildRoi(String name, double[] values) {
        Roi roi = null;
        if (MAKE_RECTANGLE.equals(name) && (values.length == 4)) {
            roi = new Roi(values[0], values[1], values[2], values[3]);
        } else if (MAKE_OVAL.equals(name) && (values.length == 4)) {
            roi = new OvalRoi(values[0], values[1], values[2], values[3]);
        } else if (MAKE_LINE.equals(name) && (values.length == 4)) {
            roi = new Line(values[0], values[1], values[2], values[3]);
        } else if (MAKE_POINT.equals(name) && (values.length == 2)) {
            roi = new PointRoi(values[0], values[1]);
        } else if (MAKE_POLYGON.equals(name) && (values.length >= 6) && (values.length % 2 == 0)) {
            int count = values.length / 2;
            float[] xs = new float[count], ys = new float[count];
            for (int i = 0; i < count; i++) {
                xs[i] = (float) values[2 * i];
                ys[i] = (float) values[2 * i + 1];
            }
            roi = new PolygonRoi(xs, ys, count, Roi.POLYGON);
        }
        return roi;
    }
}
