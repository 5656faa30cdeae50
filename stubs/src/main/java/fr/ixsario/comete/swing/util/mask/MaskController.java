// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): loads and saves masks as image files.
package fr.ixsario.comete.swing.util.mask;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MaskException;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.TargetDelegate;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads masks from image files (any image ImageJ opens: a non-zero pixel is kept, zero is masked)
 * and saves them as 8-bit TIFF files (255 kept, 0 masked). Its file is the mask directory.
 */
public class MaskController implements IFileTarget {

    public static final String MASK_EXTENSION = "tif";

    private final TargetDelegate targetDelegate;
    private final AtomicInteger maskCounter;
    private volatile File maskDirectory;
    private volatile boolean manageErrors;

    public MaskController() {
        targetDelegate = new TargetDelegate();
        maskCounter = new AtomicInteger();
        manageErrors = true;
    }

    @Override
    public void setFile(File file) {
        maskDirectory = file;
    }

    /**
     * @return The path of the mask directory, or <code>null</code>
     */
    public String getMaskDirectory() {
        File directory = maskDirectory;
        return directory == null ? null : directory.getAbsolutePath();
    }

    /**
     * @return Whether loading errors are shown to the user
     */
    public boolean isManageErrors() {
        return manageErrors;
    }

    public void setManageErrors(boolean manageErrors) {
        this.manageErrors = manageErrors;
    }

    /**
     * @return A new mask number
     */
    public int getNextMaskId() {
        return maskCounter.incrementAndGet();
    }

    /**
     * Resolves a path: a relative path is taken in the mask directory.
     */
    protected File toFile(String path) {
        File file = new File(path);
        if (!file.isAbsolute() && (maskDirectory != null)) {
            file = new File(maskDirectory, path);
        }
        return file;
    }

    /**
     * @param path The mask file path
     * @return The mask, or <code>null</code> when the file cannot be read as an image
     */
    public Mask loadMaskFile(String path) {
        Mask mask = null;
        if ((path != null) && !path.trim().isEmpty()) {
            File file = toFile(path.trim());
            ImagePlus image = file.isFile() ? IJ.openImage(file.getAbsolutePath()) : null;
            if (image != null) {
                ImageProcessor processor = image.getProcessor();
                int width = processor.getWidth();
                int height = processor.getHeight();
                boolean[] value = new boolean[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        value[y * width + x] = processor.getPixelValue(x, y) != 0;
                    }
                }
                String name = file.getName();
                int index = name.lastIndexOf('.');
                try {
                    mask = new Mask(value, width, height, index > 0 ? name.substring(0, index) : name);
                } catch (MaskException e) {
                    mask = null;
                }
            } else {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot read mask file " + file);
            }
        }
        return mask;
    }

    /**
     * Saves a mask as an 8-bit TIFF file.
     * 
     * @return Whether the file was written
     */
    public boolean saveMaskFile(Mask mask, String path) {
        boolean saved = false;
        if ((mask != null) && (path != null)) {
            int width = mask.getWidth(), height = mask.getHeight();
            byte[] pixels = new byte[width * height];
            boolean[] value = mask.getValue();
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = value[i] ? (byte) 255 : 0;
            }
            ImagePlus image = new ImagePlus(mask.getName(), new ByteProcessor(width, height, pixels));
            saved = new FileSaver(image).saveAsTiff(toFile(path).getAbsolutePath());
        }
        return saved;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
