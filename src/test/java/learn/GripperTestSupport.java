package learn;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Starts the gripper driver stand-in as a user does, waits on conditions, and reaches the
 * frame's components.
 */
class GripperTestSupport {

    static final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /** Starts "java stubs/GripperDriver.java [args]" and waits until port 63352 answers. */
    static Process startDriver(String... args) throws Exception {
        // The path is relative to the working directory, which must be the project root.
        List<String> command = new ArrayList<>(Arrays.asList(java, "stubs/GripperDriver.java"));
        command.addAll(Arrays.asList(args));
        // Output is appended to a file and not left in a pipe that nobody reads and that could
        // fill and block the driver. Every start adds to the same log.
        Process driver = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target", "gripper-driver.log"))).start();
        // The hook destroys the driver even when the JVM ends without tearDown, for example after
        // a timeout.
        Runtime.getRuntime().addShutdownHook(new Thread(driver::destroy));
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", 63352)) {
                return driver;
            } catch (Exception ex) {
                // This gives up after 30 s, or at once if the driver process has already ended,
                // and rethrows the last connection error.
                if (System.currentTimeMillis() > deadline || !driver.isAlive()) {
                    driver.destroy();
                    throw ex;
                }
                Thread.sleep(50);
            }
        }
    }

    static void stopDriver(Process driver) throws InterruptedException {
        if (driver != null) {
            driver.destroy();
            // Waiting for the exit lets the port be freed before the next start.
            driver.waitFor();
        }
    }

    /** Runs on the event dispatch thread and returns what it returns. */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait throws if called on the event dispatch thread, so onEdt must never be
        // nested.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits until the condition, checked on the event dispatch thread, holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition runs on the EDT and must not block. It is checked every 20 ms for up to 10
        // s.
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** One of the frame's generated components, by its field name. */
    @SuppressWarnings("unchecked")
    static <T> T component(GripperClientFrame frame, String name) throws Exception {
        // The name must equal the generated field's name exactly; renaming the field makes this
        // throw NoSuchFieldException.
        Field field = GripperClientFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(frame);
    }
}
