// Stand-in for the outside library fr.ixsario.lib.project (file helpers): written from its callers.
package fr.ixsario.lib.project.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an external program with its arguments and streams, line by line, its standard output and
 * its error output to the writers it is given (each line, then a line end, is written; the
 * writers are flushed at the end).
 */
public class BatchExecutor {

    private final String program;
    private final List<String> arguments;
    private Writer standardOutputWriter;
    private Writer errorOutputWriter;
    private int exitCode;

    /**
     * @param program The program path
     * @param arguments Its arguments (may be <code>null</code>)
     */
    public BatchExecutor(String program, List<String> arguments) {
        this.program = program;
        this.arguments = arguments == null ? new ArrayList<String>() : new ArrayList<String>(arguments);
        exitCode = -1;
    }

    public void setStandardOutputWriter(Writer standardOutputWriter) {
        this.standardOutputWriter = standardOutputWriter;
    }

    public void setErrorOutputWriter(Writer errorOutputWriter) {
        this.errorOutputWriter = errorOutputWriter;
    }

    /**
     * @return The exit code of the last execution, -1 when the program could not run
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Runs the program and waits for its end. A failure to start is written to the error writer.
     *
     * @return The program's exit code, -1 when it could not run
     */
    public int execute() {
        exitCode = -1;
        List<String> command = new ArrayList<String>();
        command.add(program);
        command.addAll(arguments);
        try {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            Thread errorThread = pipe(process.getErrorStream(), errorOutputWriter);
            Thread outputThread = pipe(process.getInputStream(), standardOutputWriter);
            exitCode = process.waitFor();
            outputThread.join();
            errorThread.join();
        } catch (IOException e) {
            write(errorOutputWriter, e.getMessage());
        } catch (InterruptedException e) {
            write(errorOutputWriter, e.getMessage());
            Thread.currentThread().interrupt();
        } finally {
            flush(standardOutputWriter);
            flush(errorOutputWriter);
        }
        return exitCode;
    }

    private static Thread pipe(final InputStream stream, final Writer writer) {
        Thread thread = new Thread("BatchExecutor output reader") {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, Charset.defaultCharset()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        write(writer, line);
                    }
                } catch (IOException e) {
                    write(writer, e.getMessage());
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void write(Writer writer, String line) {
        if ((writer != null) && (line != null)) {
            synchronized (writer) {
                try {
                    writer.write(line);
                    writer.write("\n");
                } catch (IOException e) {
                    // the writer is closed: the text is lost
                }
            }
        }
    }

    private static void flush(Writer writer) {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                // nothing more can be done
            }
        }
    }

}
