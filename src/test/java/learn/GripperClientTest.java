package learn;

import static learn.GripperTestSupport.startDriver;
import static learn.GripperTestSupport.stopDriver;
import static learn.GripperTestSupport.waitFor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * GripperClient without the frame, polled by run() on a thread of its own. That thread cannot
 * be stopped, so this class runs in a JVM of its own (see the pom).
 */
public class GripperClientTest {

    private static final Logger logger = Logger.getLogger(GripperClient.class.getName());

    private Process driver;

    @After
    public void tearDown() throws Exception {
        // the poller goes on without a driver until the JVM ends: keep its log quiet
        logger.setLevel(Level.OFF);
        stopDriver(driver);
    }

    @Test
    public void runPollsAndCarriesOutTheActions() throws Exception {
        driver = startDriver();
        GripperClient gripper = new GripperClient("127.0.0.1");
        Thread poller = new Thread(gripper);
        // The thread is a daemon, so the JVM can end even though run never returns.
        poller.setDaemon(true);
        poller.start();
        waitFor("reset", () -> gripper.getStatus() == GripperClient.Status.RESET);
        gripper.activate();
        waitFor("activated", () -> gripper.getStatus() == GripperClient.Status.ACTIVATED);
        // Full speed is set first, so closing to 255 finishes within waitFor's 10 s.
        gripper.setSpeed(255);
        waitFor("speed set", () -> gripper.getSpeed() == 255);
        gripper.close();
        waitFor("closed", () -> gripper.getPosition() == 255);
    }
}
