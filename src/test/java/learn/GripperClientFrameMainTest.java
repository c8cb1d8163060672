/*
 * Checks GripperClientFrame.main both from a child JVM and inside this one. Bad arguments run in a
 * separate java process so that their exit code and printed message can be checked without ending
 * the test JVM. A good call runs in this JVM against a live driver process. The frame main shows
 * is found through Frame.getFrames, its location is compared with the parsed position, and the
 * test waits until polling fills in the driver version.
 */
package learn;

import static learn.GripperTestSupport.component;
import static learn.GripperTestSupport.onEdt;
import static learn.GripperTestSupport.startDriver;
import static learn.GripperTestSupport.stopDriver;
import static learn.GripperTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * GripperClientFrame.main: its arguments, and the frame and polling it starts. Its timer
 * cannot be stopped, so this class runs in a JVM of its own (see the pom).
 */
public class GripperClientFrameMainTest {

    /**
     * Set only by the polling test; stopDriver skips null, so the argument test tears down
     * cleanly.
     */
    private Process driver;

    @After
    public void tearDown() throws Exception {
        stopDriver(driver);
    }

    /**
     * Runs main as its own java process on the same class path, so an exit there ends only that
     * process; stderr is merged into stdout so a message printed on either stream is captured.
     */
    private void assertExit(String message, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(GripperTestSupport.java, "-cp",
                System.getProperty("java.class.path"), GripperClientFrame.class.getName()));
        command.addAll(Arrays.asList(args));
        Process main = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = main.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Drains all output to end of stream before waiting, so the child cannot block on a
            // full pipe.
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        // waitFor gives false after 30 s, failing here rather than in exitValue, which throws for
        // a live process.
        assertTrue("exits", main.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, main.exitValue());
        // trim drops the trailing line separator of the printed message.
        assertEquals(message, output.toString().trim());
    }

    @Test
    public void wrongArgumentsPrintTheirMessageAndExit1() throws Exception {
        // 999 is outside 0..255, so the address is rejected.
        assertExit("Wrong IP address format. Ex: 127.0.0.1.", "999.1.1.1");
        // "12-34" has no x between the two numbers.
        assertExit("Wrong position format. Ex: 400x0.", "127.0.0.1", "12-34");
    }

    @Test
    public void mainOpensTheFrameThereAndPollsTheDriver() throws Exception {
        driver = startDriver();
        GripperClientFrame.main(new String[]{"127.0.0.1", "10x20"});
        AtomicReference<GripperClientFrame> frame = new AtomicReference<>();
        waitFor("frame shown", () -> {
            for (Frame shown : Frame.getFrames()) {
                if (shown instanceof GripperClientFrame && shown.isShowing()) {
                    frame.set((GripperClientFrame) shown);
                }
            }
            return frame.get() != null;
        });
        assertEquals(new Point(10, 20), onEdt(frame.get()::getLocation));
        JTextField version = component(frame.get(), "driverVersionTextField");
        // The version text arrives only once main's timer has polled the driver, so this also
        // proves polling started.
        waitFor("driver polled", () -> version.getText().equals("STAND-IN 1.0"));
    }
}
