/*
 * Polls a gripper driver over a line-based text protocol on TCP and keeps the latest readings in
 * fields that the getters return. Each update() call reconnects if needed, reads the driver status
 * and version, runs and clears any queued command, then reads status, object detection, position,
 * force and speed with "GET VAR" requests. Commands are sent as "SET VAR value" lines, and each
 * one waits for a reply before the next is written. The public command methods such as open() or
 * setForce() only store an Actions value; the thread that calls update() sends it.
 */
package learn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs as a Runnable whose run() keeps polling. The same instance also serves callers that queue
 * commands and read cached values.
 */
public class GripperClient implements Runnable {

    /**
     * Socket plus reader and writer. All three are null until initGripperCommunication succeeds
     * and again after it fails, and isGripperConnected requires all three.
     */
    private Socket gripper;
    private BufferedReader in;
    private Writer out;

    /**
     * Values mapped from "STA n" replies: 0 is RESET, 1 is ACTIVATING, 3 is ACTIVATED, and any
     * other reply or a failed read is UNKNOWN.
     */
    public enum Status {
        ACTIVATED, ACTIVATING, RESET, UNKNOWN
    };
    /**
     * One pending command at a time. A later call overwrites an earlier one that has not run yet,
     * and NONE means nothing is queued.
     */
    private enum Actions {
        ACTIVATE, AUTORELEASE_OPEN, AUTORELEASE_CLOSE, OPEN, CLOSE, STOP, SET_FORCE, SET_SPEED, NONE
    };
    private Actions action = Actions.NONE;
    private Status status = Status.UNKNOWN;
    /**
     * Each *Internal field takes the raw result of a read, and a finally block copies it to the
     * field a getter returns. When a read throws, the getter keeps the last value that was read
     * successfully, except for status, which is forced to UNKNOWN.
     */
    private Status statusInternal = Status.UNKNOWN;
    private String driverStatusInternal = "DRIVER_ERROR";
    private String driverStatus;
    private String driverVersionInternal = "DRIVER_ERROR";
    private String driverVersion;
    private boolean object;
    private boolean objectInternal;
    private int position;
    private int positionInternal;
    private int force;
    private int forceInternal;
    /**
     * Stored by setForce and sent only when the SET_FORCE action runs in updateGripperActions.
     * speedSetpoint works the same way for SET_SPEED.
     */
    private int forceSetpoint;
    private int speed;
    private int speedInternal;
    private int speedSetpoint;

    /**
     * Size of the char buffer for GET replies. A reply longer than 20 chars is cut off, and unread
     * slots stay '\0'; trim() later strips those slots because it removes every char at or below a
     * space.
     */
    private final int responseLength = 20;
    private final String ipAddress;

    private static final int port = 63352;

    public GripperClient(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public void run() {
        // Never returns. There is no sleep, so the loop is paced only by blocking socket reads,
        // each limited by the 1000 ms read timeout.
        while (true) {
            update();
        }
    }

    public void update() {
        
        // check connection status
        try {
            // A failed reconnect is only logged and the rest of update still runs. gripperGetVar
            // then returns -1 because in and out are null, so the readings fall back to
            // DRIVER_ERROR, UNKNOWN, false or -1.
            if (!isGripperConnected()) {
                initGripperCommunication();
            }
        } catch (IOException ex) {
            Logger.getLogger(GripperClient.class.getName()).log(Level.SEVERE, "Not connected to gripper driver");            
        }
        
        // update only the driver status, do not throw an exception if the driver 
        // is not connected
        try {
            // Errors here are swallowed. The gripper reads below then find the streams closed or
            // null, and those reads report the problem.
            updateDriverStatus();
        } catch (IOException ex) {
            // do nothing
        } catch (InterruptedException ex) {
            // do nothing
        }

        // update the state of the gripper
        try {
            // The queued action runs before status is read. Its UNKNOWN check therefore uses the
            // status from the previous update.
            updateGripperActions();            
            updateGripperStatus();
            updateGripperObject();
            updateGripperPosition();
            updateGripperForce();
            updateGripperSpeed();
        } catch (InterruptedException ex) {
            Logger.getLogger(GripperClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(GripperClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private boolean isGripperConnected() {
        if (gripper == null) {
            return false;
        }
        if (gripper.isClosed()) {
            return false;
        }
        if (!gripper.isConnected()) {
            return false;
        }
        if (in == null) {
            return false;
        }
        if (out == null) {
            return false;
        }
        // if everything fine return true
        return true;
    }

    /**
     * Reads a variable from the gripper driver.
     *
     * @return 0 okay, <0 error. Detailed message not implemented yet (a little
     * more rewriting would be to return <0 for errors on the ethernet level.
     * However, scope should be limited to gripper communication)
     *
     */
    private int gripperGetVar(String variable, char[] driverResponse, int length) throws IOException {

        // Returns -1 without any I/O when there is no connection. Callers turn this into their own
        // fallback value.
        if (out == null) {
            return -1;
        }
        if (in == null) {
            return -1;
        }

        try {
            out.write("GET ".concat(variable).concat("\n"));
            out.flush();
            // A single read of up to length chars; the reply is not read line by line. If the
            // driver stays silent, the 1 s socket timeout throws SocketTimeoutException, which is
            // an IOException, and that takes the catch path.
            in.read(driverResponse, 0, length);
            return 0;
        } catch (IOException ex) {
            // close connect if there was an error
            out.close();
            in.close();
            // pass the error up the chain
            throw ex;
        }
    }

    /**
     * Sets a variable on the abstract level, meaning
     *
     * TCP(IP).send(SET VAR val) -> response
     *
     * @return 0 okay, <0 error. Detailed message not implemented yet (a little
     * more rewriting would be to return <0 for errors on the ethernet level.
     * However, scope should be limited to gripper communication)
     *
     */
    private int gripperSetVar(String variable, String value) throws IOException {

        if (out == null) {
            return -1;
        }
        if (in == null) {
            return -1;
        }

        // Shadows the 20-char field and uses a 10-char buffer for SET replies.
        final int responseLength = 10;
        char[] driverResponse = new char[responseLength];

        StringBuilder query = new StringBuilder("SET ");
        query.append(variable).append(" ");
        query.append(value).append("\n");

        try {
            out.write(query.toString());
            out.flush();
            // wait for a response...only to make sure that the code blocks and
            // that all commands are send in the right order
            in.read(driverResponse, 0, responseLength);
            return 0;
        } catch (IOException ex) {
            // close connect if there was an error
            out.close();
            in.close();
            // pass the error up the chain
            throw ex;
        }
    }

    private Status gripperGetStatus() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "STA";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return Status.UNKNOWN;
        }

        // Example: the reply "STA 3\n" followed by '\0' padding trims to "STA 3", and
        // parseGripperStatus returns ACTIVATED.
        return parseGripperStatus(new String(driverResponse).trim());
    }

    private Status parseGripperStatus(String msg) {
        if (msg.equalsIgnoreCase("STA 0")) {
            return Status.RESET;
        } else if (msg.equalsIgnoreCase("STA 1")) {
            return Status.ACTIVATING;
        } else if (msg.equalsIgnoreCase("STA 3")) {
            return Status.ACTIVATED;
        } else {
            return Status.UNKNOWN;
        }
    }

    private void updateGripperObject() throws IOException, InterruptedException {
        try {
            objectInternal = gripperGetObject();
        } finally {
            // If the read throws, object keeps the previous objectInternal value.
            object = objectInternal;
        }
    }

    private boolean gripperGetObject() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "OBJ";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return false;
        }

        return parseGripperObject(new String(driverResponse).trim());
    }

    private boolean parseGripperObject(String msg) {
        // Both "OBJ 1" and "OBJ 2" count as an object. Any other text, such as "OBJ 0", or a
        // failed read gives false.
        if (msg.equalsIgnoreCase("OBJ 1")) {
            return true;
        } else if (msg.equalsIgnoreCase("OBJ 2")) {
            return true;
        } else {
            return false;
        }
    }

    private void updateDriverStatus() throws IOException, InterruptedException {
        try {
            // The version is read only if the status read did not throw. The finally block
            // publishes whatever both internal fields hold at that point.
            driverStatusInternal = gripperGetDriverStatus();
            driverVersionInternal = gripperGetDriverVersion();
        } finally {
            driverStatus = driverStatusInternal;
            driverVersion = driverVersionInternal;
        }
    }

    private String gripperGetDriverStatus() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "DRI";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return String.format("DRIVER_ERROR");
        }

        return parseDriverStatus(new String(driverResponse).trim());
    }

    private String parseDriverStatus(String text) {
        // matches() must cover the whole trimmed reply. For example, "DRI X" yields "X", and text
        // without the "DRI " prefix yields "UNKNOWN STATE".
        Pattern p = Pattern.compile("DRI (.*)");
        Matcher m = p.matcher(text);
        if (m.matches()) {
            return m.group(1);
        } else {
            return "UNKNOWN STATE";
        }
    }

    private String gripperGetDriverVersion() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "VER";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return String.format("DRIVER_ERROR");
        }

        return parseDriverVersion(new String(driverResponse).trim());
    }

    private String parseDriverVersion(String text) {
        Pattern p = Pattern.compile("VER (.*)");
        Matcher m = p.matcher(text);
        if (m.matches()) {
            return m.group(1);
        } else {
            return "UNKNOWN VERSION";
        }
    }

    private int gripperGetPosition() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "POS";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return -1;
        }

        return parseGripperPosition(new String(driverResponse).trim());
    }

    private int parseGripperPosition(String text) {
        // Accepts one to three digits only. "POS 255" gives 255, while "POS 1000" or "POS -5"
        // gives -1, the same value a disconnected read returns.
        Pattern p = Pattern.compile("POS ([0-9]{1,3})");
        Matcher m = p.matcher(text);
        if (m.matches()) {
            return Integer.parseInt(m.group(1));
        } else {
            return -1;
        }
    }

    private int gripperGetForce() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "FOR";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return -1;
        }

        return parseGripperForce(new String(driverResponse).trim());
    }

    private int parseGripperForce(String text) {
        Pattern p = Pattern.compile("FOR ([0-9]{1,3})");
        Matcher m = p.matcher(text);
        if (m.matches()) {
            return Integer.parseInt(m.group(1));
        } else {
            return -1;
        }
    }

    private int gripperGetSpeed() throws IOException {

        char[] driverResponse = new char[responseLength];
        String variable = "SPE";

        int success = gripperGetVar(variable, driverResponse, responseLength);

        if (success < 0) {
            return -1;
        }

        return parseGripperSpeed(new String(driverResponse).trim());
    }

    private int parseGripperSpeed(String text) {
        Pattern p = Pattern.compile("SPE ([0-9]{1,3})");
        Matcher m = p.matcher(text);
        if (m.matches()) {
            return Integer.parseInt(m.group(1));
        } else {
            return -1;
        }
    }

    /**
     * Opens the connection to the gripper driver.
     *
     * @return 0 if successful, otherwise an exception is thrown
     */
    private int initGripperCommunication() throws IOException {

        OutputStream outputStream;
        InputStream inputStream;

        try {
            // The connect blocks with no timeout of its own. setSoTimeout limits only the later
            // reads, to 1000 ms each.
            gripper = new Socket(ipAddress, port);
            gripper.setSoTimeout(1000);
            outputStream = gripper.getOutputStream();
            inputStream = gripper.getInputStream();
        } catch (IOException ex) {
            // Cleans up a half-opened socket and clears all three fields before rethrowing, so the
            // next update tries again from scratch.
            if (gripper != null) {
                gripper.close();
            }
            gripper = null;
            out = null;
            in = null;
            throw ex;
        }

        // Both streams use the platform default charset.
        out = new BufferedWriter(new OutputStreamWriter(outputStream));
        in = new BufferedReader(new InputStreamReader(inputStream));
        return 0;
    }

    /**
     * Sends GTO 0, ACT 1, ARD 1 and ATR 1 in that order, each waiting for its reply.
     * gripperAutoreleaseOpen differs only in sending ARD 0.
     */
    private void gripperAutoreleaseClose() {
        try {
            gripperSetVar("GTO", "0");
            gripperSetVar("ACT", "1");
            gripperSetVar("ARD", "1");
            gripperSetVar("ATR", "1");
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void gripperAutoreleaseOpen() {
        try {
            gripperSetVar("GTO", "0");
            gripperSetVar("ACT", "1");
            gripperSetVar("ARD", "0");
            gripperSetVar("ATR", "1");
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sets GTO 1, then POS 0. gripperClose does the same with POS 255.
     */
    private void gripperOpen() {
        try {
            gripperSetVar("GTO", "1");
            gripperSetVar("POS", "0");
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void gripperClose() {
        try {
            gripperSetVar("GTO", "1");
            gripperSetVar("POS", "255");
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Clears GTO and polls until the driver echoes "GTO 0". It then reads the current position and
     * writes it back as the target, for example "POS 120" becomes "SET POS 120", and finally sets
     * GTO 1 again.
     */
    private void gripperStop() {
        char[] response = new char[responseLength];
        int position = 0;
        int success = 0;

        try {
            gripperSetVar("GTO", "0");

            // read GTO 
            while (!"GTO 0".equalsIgnoreCase(new String(response).trim())) {
                gripperGetVar("GTO", response, responseLength);
            }

            // get variable position
            success = gripperGetVar("POS", response, responseLength);

            if (success < 0) {
                return;
            }

            position = parseGripperPosition(new String(response).trim());

            // set position
            gripperSetVar("POS", String.valueOf(position));

            // activate goto
            gripperSetVar("GTO", "1");

        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void gripperSetForce() {
        try {
            gripperSetVar("FOR", String.valueOf(forceSetpoint));
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void gripperSetSpeed() {
        try {
            gripperSetVar("SPE", String.valueOf(speedSetpoint));
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends ACT 0 and then ACT 1. The reply wait in gripperSetVar keeps the two writes in that
     * order.
     */
    private void gripperActivate() {
        try {
            gripperSetVar("ACT", "0");
            gripperSetVar("ACT", "1");
        } catch (IOException ex) {
            Logger.getLogger(GripperClientFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void updateGripperStatus() throws IOException, InterruptedException {
        try {
            statusInternal = gripperGetStatus();
        } catch (IOException ex) {
            // Setting UNKNOWN here means the next updateGripperActions drops any queued action.
            statusInternal = Status.UNKNOWN;
            throw ex;
        } finally {
            status = statusInternal;
        }
    }

    private void updateGripperPosition() throws IOException, InterruptedException {
        try {
            positionInternal = gripperGetPosition();
        } finally {
            position = positionInternal;
        }
    }

    private void updateGripperForce() throws IOException, InterruptedException {
        try {
            forceInternal = gripperGetForce();
        } finally {
            force = forceInternal;
        }
    }

    private void updateGripperSpeed() throws IOException, InterruptedException {
        try {
            speedInternal = gripperGetSpeed();
        } finally {
            speed = speedInternal;
        }
    }

    public Status getStatus() {
        return status;
    }

    public String getDriverStatus() {
        return driverStatus;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public boolean getObject() {
        return object;
    }

    public int getPosition() {
        return position;
    }

    public int getForce() {
        return force;
    }

    public int getSpeed() {
        return speed;
    }
    
    private void updateGripperActions() throws InterruptedException {
        
        // if status is unknown, do nothing
        if (status == Status.UNKNOWN) {
            action = Actions.NONE;
        }
        
        // execute action, regardless of status. At some point, maybe the status
        // should be checked before doing anything. But on the other hand, maybe
        // this is supposed to be the view of the gripper as is. So keep normal
        // switch statement...
        switch (action) {
            case ACTIVATE:
                gripperActivate();
                break;
            case AUTORELEASE_CLOSE:
                gripperAutoreleaseClose();
                break;
            case AUTORELEASE_OPEN:
                gripperAutoreleaseOpen();
                break;
            case CLOSE:
                gripperClose();
                break;
            case OPEN:
                gripperOpen();
                break;
            case STOP:
                gripperStop();
                break;
            case SET_FORCE:
                gripperSetForce();
                break;
            case SET_SPEED:
                gripperSetSpeed();
                break;
            default:
                break;
        }
        
        // Clears the action after every call, so each queued command is sent at most once.
        action = Actions.NONE;
    }
    
    public void activate() {
        action = Actions.ACTIVATE;
    }
    
    public void stop() {
        action = Actions.STOP;
    }
    
    public void close() {
        action = Actions.CLOSE;
    }
    
    public void open() {
        action = Actions.OPEN;
    }
    
    public void autoreleaseOpen() {
        action = Actions.AUTORELEASE_OPEN;
    }
    
    public void autoreleaseClose() {
        action = Actions.AUTORELEASE_CLOSE;
    }
    
    /**
     * No range check is made here. The value is sent as its decimal string, for example 100
     * becomes "SET FOR 100", on the next update.
     */
    public void setForce(int force) {
        action = Actions.SET_FORCE;
        this.forceSetpoint = force;
    }
    
    /**
     * Package-private, unlike the other command methods. It otherwise mirrors setForce for SPE.
     */
    void setSpeed(int speed) {
        action = Actions.SET_SPEED;
        this.speedSetpoint = speed;
    }

}
