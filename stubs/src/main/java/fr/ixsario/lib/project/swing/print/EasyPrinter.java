// Stand-in for the outside library fr.ixsario.lib.project (Swing printing): written from its callers.
package fr.ixsario.lib.project.swing.print;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a component on one page, scaled down to fit the page when needed, after the usual print
 * dialog.
 */
public class EasyPrinter {

    private EasyPrinter() {
    }

    /**
     * @param component The component to print
     * @return Whether it was printed (<code>false</code> when the user canceled)
     * @throws PrinterException When printing fails
     */
    public static boolean print(final Component component) throws PrinterException {
        boolean printed = false;
        if (component != null) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintable(new Printable() {
                @Override
                public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
                    int result;
                    if (pageIndex > 0) {
                        result = NO_SUCH_PAGE;
                    } else {
                        Graphics2D g = (Graphics2D) graphics;
                        g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                        double width = Math.max(1, component.getWidth());
                        double height = Math.max(1, component.getHeight());
                        double scale = Math.min(1,
                                Math.min(pageFormat.getImageableWidth() / width, pageFormat.getImageableHeight() / height));
                        g.scale(scale, scale);
                        component.printAll(g);
                        result = PAGE_EXISTS;
                    }
                    return result;
                }
            });
            if (job.printDialog()) {
                job.print();
                printed = true;
            }
        }
        return printed;
    }

}
