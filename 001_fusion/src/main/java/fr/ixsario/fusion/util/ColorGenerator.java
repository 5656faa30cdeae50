/*
 * Wraps ColorUtils.generateRainbowColors so that a failure is logged under the logger named by
 * applicationId instead of being thrown; in that case the method returns null, so callers must
 * check for it.
 */
package fr.ixsario.fusion.util;

import fr.ixsario.lib.project.awt.ColorUtils;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColorGenerator {

    public static Color[] generateRainbowColors(int nbColors, String applicationId) {
        Color[] colors = null;
        try {
            colors = ColorUtils.generateRainbowColors(nbColors);
        }
        catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to generate rainbow colors",
                    e);
        }
        return colors;
    }
}
