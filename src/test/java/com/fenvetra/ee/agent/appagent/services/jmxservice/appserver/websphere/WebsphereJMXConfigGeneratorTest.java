/*
 * Runs the generator's main in a separate JVM so its exit code and combined output can be checked
 * without ending the test JVM. runMain stores the trimmed output in a field that each call
 * overwrites, so each assertion sees only the latest run.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebsphereJMXConfigGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    private int runMain(String... args) throws Exception {
        // Four fixed entries come before the arguments: the java executable, -cp, this JVM's class
        // path and the main class name.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = WebsphereJMXConfigGenerator.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into stdout so one stream holds everything. Reading it to the end
        // before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            buffer.write(b);
        }
        output = buffer.toString().trim();
        return p.waitFor();
    }

    @Test
    public void exitsWithoutExactlyOneNonBlankArgument() throws Exception {
        assertEquals(1, runMain());
        assertEquals(1, runMain("a", "b"));
        assertEquals(1, runMain("  "));
        // Only the last run's output is checked here: a blank argument prints nothing.
        assertEquals("", output);
    }

    @Test
    public void exitsWhenTheConfigurationCannotBeUsed() throws Exception {
        String missing = new File(folder.getRoot(), "missing.properties").getPath();
        assertEquals(1, runMain(missing));
        // The missing path appears on two lines. Carriage returns are stripped so the comparison
        // holds with either line ending.
        assertEquals(missing + "\n" + missing, output.replace("\r", ""));

        // the log directory's key is a hidden constant, so no ordinary file names it
        File config = folder.newFile("generator.properties");
        FileWriter writer = new FileWriter(config);
        writer.write("logDirectory=" + folder.getRoot().getPath() + "\n");
        writer.close();
        assertEquals(1, runMain(config.getPath()));
        // The folder still holds only generator.properties, so the run wrote no log file into the
        // configured directory.
        assertEquals(1, folder.getRoot().list().length);
    }
}
