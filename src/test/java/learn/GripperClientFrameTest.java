/*
 * Drives GripperClientFrame with dispatched mouse presses and releases against a live driver
 * process, then checks which card is visible, what the text fields show and what GripperClient
 * reads back. Each test builds its own client, 100 ms Swing timer and frame on the event dispatch
 * thread, and tearDown stops the timer, disposes the frame and stops the driver, so the next test
 * starts afresh. Every component read goes through onEdt or waitFor, so it runs on the same thread
 * as the timer's update calls and the frame's own changes.
 */
package learn;

import static learn.GripperTestSupport.onEdt;
import static learn.GripperTestSupport.startDriver;
import static learn.GripperTestSupport.stopDriver;
import static learn.GripperTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The frame's controls and read-outs against the driver stand-in, with the client polled every
 * 100 ms as main does.
 * The form's panels are named the other way round: activatedPanel is the reset card (Activate,
 * auto-release) and resetPanel the activated card (open, close, force, speed).
 */
public class GripperClientFrameTest {

    /** A test that blocks the event dispatch thread fails instead of hanging the build. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Stays null in the toggle test, and in the no-driver test until it starts one; stopDriver
     * skips null.
     */
    private Process driver;
    private GripperClient gripper;
    private Timer poll;
    private GripperClientFrame frame;

    /**
     * Built on the event dispatch thread, so the timer's gripper.update calls run there too,
     * serialised with the frame's handlers and the test's reads.
     */
    private void startClient() throws Exception {
        onEdt(() -> {
            gripper = new GripperClient("127.0.0.1");
            poll = new Timer(100, e -> gripper.update());
            poll.start();
            // The frame starts at 400,0; the toggle test checks it returns there.
            frame = new GripperClientFrame(gripper, 400, 0);
            frame.setVisible(true);
            return null;
        });
    }

    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            // The timer is stopped first so that no more update calls run once the test is over.
            poll.stop();
            frame.dispose();
            return null;
        });
        stopDriver(driver);
    }

    /**
     * T is inferred at the call site, so a wrong type fails there with a ClassCastException.
     */
    private <T> T component(String name) throws Exception {
        return GripperTestSupport.component(frame, name);
    }

    /**
     * isVisible reads the panel's own flag, not whether its window is on screen.
     */
    private boolean shown(String panel) throws Exception {
        return this.<Component>component(panel).isVisible();
    }

    private String text(String field) throws Exception {
        return this.<JTextField>component(field).getText();
    }

    /** Dispatches a left button press or release to the component; called on the EDT. */
    private void dispatch(String button, int id) throws Exception {
        Component c = component(button);
        // Only the press carries BUTTON1_DOWN_MASK; after a release no button is held.
        int modifiers = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        // Clicks at 5,5 inside the button, click count 1, not a popup trigger.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Dispatching inside onEdt runs the button's listeners to completion before this returns.
     */
    private void mouse(String button, int id) throws Exception {
        onEdt(() -> {
            dispatch(button, id);
            return null;
        });
    }

    private void press(String button) throws Exception {
        mouse(button, MouseEvent.MOUSE_PRESSED);
    }

    private void release(String button) throws Exception {
        mouse(button, MouseEvent.MOUSE_RELEASED);
    }

    /**
     * Press and release are two separate EDT tasks, so a timer tick may run between them.
     */
    private void click(String button) throws Exception {
        press(button);
        release(button);
    }

    /**
     * Waits for RESET before clicking, then insists on seeing ACTIVATING while the first card is
     * still up; that passes because the driver takes 50 ticks of 10 ms, about 500 ms, to finish
     * activating, several 100 ms polls.
     */
    private void activate() throws Exception {
        waitFor("reset card", () -> shown("activatedPanel") && gripper.getStatus() == GripperClient.Status.RESET);
        click("jButtonActivate");
        waitFor("reset card while activating", () -> shown("activatedPanel") && gripper.getStatus() == GripperClient.Status.ACTIVATING);
        waitFor("activated card", () -> shown("resetPanel") && gripper.getStatus() == GripperClient.Status.ACTIVATED);
    }

    @Test
    public void activateShowsTheActivatedCard() throws Exception {
        driver = startDriver();
        startClient();
        activate();
    }

    @Test
    public void autoreleaseClosesAndOpensTheFingers() throws Exception {
        driver = startDriver();
        startClient();
        waitFor("reset card, fingers open", () -> shown("activatedPanel") && gripper.getStatus() == GripperClient.Status.RESET
                && text("posTextField").equals("0"));
        // Auto-release close drives the fingers to 255 without activation.
        click("jButtonAutoreleaseClose");
        waitFor("fingers closed", () -> text("posTextField").equals("255"));
        // the auto-release buttons stay on the reset card, behind the activated card now
        click("jButtonAutoreleaseOpen");
        waitFor("fingers open", () -> text("posTextField").equals("0"));
    }

    @Test
    public void holdingCloseMovesUntilReleasedAndOpenOpens() throws Exception {
        driver = startDriver();
        startClient();
        activate();
        press("jButtonClose");
        // Holding the button keeps the fingers moving; 30 is far enough to prove motion started.
        waitFor("closing", () -> gripper.getPosition() >= 30);
        release("jButtonClose");
        // the stop runs at the next poll: wait until the position stays the same over 3 polls
        long deadline = System.currentTimeMillis() + 10000;
        int stopped;
        do {
            stopped = gripper.getPosition();
            Thread.sleep(300);
        } while (stopped != gripper.getPosition() && System.currentTimeMillis() < deadline);
        // A value strictly between 0 and 255 shows the release stopped the motion rather than an
        // end being reached.
        assertTrue("stopped between the ends: " + stopped, stopped > 0 && stopped < 255);
        assertEquals(String.valueOf(stopped), onEdt(() -> text("posTextField")));

        press("jButtonOpen");
        waitFor("open", () -> gripper.getPosition() == 0);
        release("jButtonOpen");
    }

    /**
     * Holds a weight or speed button until the field is clamped, and returns what it showed
     * meanwhile; then waits until the value is sent, read back from the driver and shown.
     */
    private List<Integer> hold(String button, String field, int end, Callable<Integer> sent) throws Exception {
        // Records each value the field takes while the button is held.
        List<Integer> shown = new ArrayList<>();
        JTextField textField = component(field);
        DocumentListener recorder = new DocumentListener() {
            // Only inserts are recorded, so the empty text between a replacement's removal and its
            // insert is never parsed.
            public void insertUpdate(DocumentEvent e) {
                shown.add(Integer.valueOf(textField.getText()));
            }
            public void removeUpdate(DocumentEvent e) {
            }
            public void changedUpdate(DocumentEvent e) {
            }
        };
        // Starts only when the field matches the gripper's value, so the first recorded value is
        // one step from it.
        waitFor(field + " shows the gripper's", () -> textField.getText().equals(String.valueOf(sent.call())));
        // Adding the listener and pressing in one EDT task means no change slips in between them.
        onEdt(() -> {
            textField.getDocument().addDocumentListener(recorder);
            dispatch(button, MouseEvent.MOUSE_PRESSED);
            return null;
        });
        waitFor(field + " at " + end, () -> textField.getText().equals(String.valueOf(end)));
        // The listener goes before the release, so values shown after it, such as the read-back,
        // are not recorded.
        onEdt(() -> {
            textField.getDocument().removeDocumentListener(recorder);
            dispatch(button, MouseEvent.MOUSE_RELEASED);
            return null;
        });
        // After the release the value is sent; this waits until the gripper's getter and the field
        // both give the end value.
        waitFor(field + " sent and shown", () -> sent.call() == end && textField.getText().equals(String.valueOf(end)));
        return shown;
    }

    private void checkRamp(String minus, String plus, String field, Callable<Integer> sent) throws Exception {
        // The field must start at 0, since the driver starts FOR and SPE at 0: the expected up
        // ramp is 1..20 (20 values), then 30..250 in tens (23), then 255 clamped from 260, 44 in
        // all.
        List<Integer> up = hold(plus, field, 255, sent);
        List<Integer> expected = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            expected.add(i); // 1 a tick for 20 ticks
        }
        for (int i = 30; i <= 250; i += 10) {
            expected.add(i); // then 10 a tick
        }
        expected.add(255);
        // Only the first 44 are compared; subList throws if fewer were recorded. Later entries may
        // repeat 255, so the last one is checked apart.
        assertEquals(expected, up.subList(0, expected.size()));
        assertEquals(255, (int) up.get(up.size() - 1));

        List<Integer> down = hold(minus, field, 0, sent);
        // From 255 the first down tick shows 254.
        assertEquals(254, (int) down.get(0));
        // No value below 0 is shown, however long the button is held.
        assertTrue("kept within 0..255: " + down, down.stream().allMatch(v -> v >= 0));
    }

    @Test
    public void forceAndSpeedRampAreClampedAndSentOnRelease() throws Exception {
        driver = startDriver();
        startClient();
        activate();
        checkRamp("decreaseForceButton", "increaseForceButton", "forceTextField", gripper::getForce);
        checkRamp("decreaseSpeedButton", "increaseSpeedButton", "speedTextField", gripper::getSpeed);
    }

    @Test
    public void readOutFollowsTheGripperAndShowsTheObject() throws Exception {
        // With an object at 100, the driver stops closing fingers there and reports an object
        // seen.
        driver = startDriver("100");
        startClient();
        activate();
        onEdt(() -> {
            // Set on the EDT, the thread the timer's updates use; the field then shows what is
            // read back.
            gripper.setSpeed(40);
            return null;
        });
        waitFor("speed shown", () -> text("speedTextField").equals("40"));
        onEdt(() -> {
            gripper.setForce(60);
            return null;
        });
        waitFor("force shown", () -> text("forceTextField").equals("60"));
        // The object indicator is disabled before the fingers reach anything.
        assertFalse(onEdt(() -> this.<Component>component("objectRadioButton").isEnabled()));

        press("jButtonClose");
        waitFor("fingers on the object", () -> text("posTextField").equals("100")
                && this.<Component>component("objectRadioButton").isEnabled());
        release("jButtonClose");
    }

    @Test
    public void withoutDriverShowsDriverErrorThenConnectsByItself() throws Exception {
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(GripperClient.class.getName());
        logger.addHandler(handler);
        // No driver is started yet, so nothing listens on the driver's port.
        startClient();
        Callable<Boolean> driverError = () -> shown("driverInfoPanel")
                && gripper.getStatus() == GripperClient.Status.UNKNOWN
                && text("driverStateTextField").equals("DRIVER_ERROR")
                && text("driverVersionTextField").equals("DRIVER_ERROR");
        Callable<Boolean> connected = () -> shown("activatedPanel")
                && text("driverStateTextField").equals("STAND-IN READY")
                && text("driverVersionTextField").equals("STAND-IN 1.0");
        waitFor("driver error", driverError);
        // The handler captured the client's log, so by the time the error is shown the
        // not-connected message was logged.
        assertTrue(log.contains("Not connected to gripper driver"));

        // The same client reconnects by itself on later polls, with no restart.
        driver = startDriver();
        waitFor("connected", connected);
        // Stopping the driver mid-run brings the error state back, and a new driver is picked up
        // again.
        stopDriver(driver);
        waitFor("driver error again", driverError);
        driver = startDriver();
        waitFor("connected again", connected);
        logger.removeHandler(handler);
    }

    @Test
    public void toggleShowsAndHidesThePanelAndKeepsTheButtonInPlace() throws Exception {
        startClient();
        JButton toggle = component("basicAdvancedButton");
        // Screen position of the toggle before any click, to compare after showing the panel.
        Point button = onEdt(toggle::getLocationOnScreen);
        assertFalse(shown("mainPanel"));

        click("basicAdvancedButton");
        waitFor("panel shown", () -> shown("mainPanel") && frame.isShowing());
        // The button stays at the same screen point while the frame moves left of 400 to make room
        // for the panel.
        assertEquals(button, onEdt(toggle::getLocationOnScreen));
        assertTrue(frame.getX() < 400);
        // The icon switches to the open image while the panel is shown.
        assertTrue(((ImageIcon) toggle.getIcon()).getDescription().endsWith("/gripper-Open-18avril2016-1.png"));

        click("basicAdvancedButton");
        waitFor("panel hidden", () -> !shown("mainPanel") && frame.isShowing());
        // Hiding the panel puts the frame back at 400,0, where startClient placed it.
        assertEquals(new Point(400, 0), frame.getLocation());
        assertTrue(((ImageIcon) toggle.getIcon()).getDescription().endsWith("/gripper-18avril2016-1.png"));
    }
}
