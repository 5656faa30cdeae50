// Stand-in for the outside library fr.ixsario.lib.project (file helpers): written from its callers.
package fr.ixsario.lib.project.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * @param file A file
     * @return The extension of its name (the text after the last '.'), without the dot; an empty
     *         text when there is none, <code>null</code> for a <code>null</code> file
     */
    public static String getExtension(File file) {
        return file == null ? null : getExtension(file.getName());
    }

    /**
     * @param path A file name or path
     * @return The extension of its last name, without the dot; an empty text when there is none
     */
    public static String getExtension(String path) {
        String extension;
        if (path == null) {
            extension = null;
        } else {
            String name = new File(path).getName();
            int index = name.lastIndexOf('.');
            extension = (index < 0) ? "" : name.substring(index + 1);
        }
        return extension;
    }

    /**
     * @param path A path
     * @return Whether it names an existing directory
     */
    public static boolean isDirectory(String path) {
        return (path != null) && new File(path).isDirectory();
    }

    /**
     * @param path1 A path
     * @param path2 Another path
     * @return Whether both name the same file (both <code>null</code> included)
     */
    public static boolean samePath(String path1, String path2) {
        boolean same;
        if ((path1 == null) || (path2 == null)) {
            same = (path1 == path2);
        } else if (path1.equals(path2)) {
            same = true;
        } else {
            File file1 = new File(path1);
            File file2 = new File(path2);
            try {
                same = file1.getCanonicalPath().equals(file2.getCanonicalPath());
            } catch (IOException e) {
                same = file1.getAbsolutePath().equals(file2.getAbsolutePath());
            }
        }
        return same;
    }

    /**
     * Reads a whole text file (UTF-8).
     *
     * @param path The file path
     * @return The text, <code>null</code> when the file can't be read
     */
    public static String readTextFile(String path) {
        String text;
        if (path == null) {
            text = null;
        } else {
            try {
                text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                text = null;
            }
        }
        return text;
    }

    /**
     * @param text A text
     * @return A stream of its UTF-8 bytes
     */
    public static InputStream stringToInputStream(String text) {
        return new ByteArrayInputStream((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the content of a stream into a file, then closes the stream.
     *
     * @param source The stream to copy
     * @param destination The file to write
     * @param overwrite Whether an existing file is replaced
     * @return Whether the file was written
     */
    public static boolean duplicateFile(InputStream source, File destination, boolean overwrite) {
        boolean done;
        try {
            done = duplicateFileThrowingException(source, destination, overwrite);
        } catch (IOException e) {
            done = false;
        }
        return done;
    }

    /**
     * Writes the content of a stream into a file, then closes the stream.
     *
     * @param source The stream to copy
     * @param destination The file to write (its missing parent directories are created)
     * @param overwrite Whether an existing file is replaced
     * @return Whether the file was written (<code>false</code> when it exists and
     *         <code>overwrite</code> is <code>false</code>)
     * @throws IOException When reading or writing fails, or when source or destination is missing
     */
    public static boolean duplicateFileThrowingException(InputStream source, File destination, boolean overwrite)
            throws IOException {
        boolean done;
        if (source == null) {
            throw new IOException("No source to copy");
        }
        try {
            if (destination == null) {
                throw new IOException("No destination file");
            }
            if (destination.exists() && !overwrite) {
                done = false;
            } else {
                File parent = destination.getAbsoluteFile().getParentFile();
                if ((parent != null) && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Can't create directory " + parent);
                }
                try (OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = source.read(buffer)) > -1) {
                        out.write(buffer, 0, read);
                    }
                }
                done = true;
            }
        } finally {
            source.close();
        }
        return done;
    }

}
