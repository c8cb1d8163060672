/*
 * Stand-in for the gripper driver: the device-side TCP server that GripperClient talks to,
 * which is not to be had here. It is no part of the program: a plain simulated gripper so
 * that the client can run on this machine, written from what GripperClient sends and reads.
 *
 * Start: java stubs/GripperDriver.java [objectPosition]
 * Listens on 127.0.0.1:63352 and serves one client at a time, one request a line:
 * "GET X" answers "X value", "SET X v" answers "ack".
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class GripperDriver {

    private static final int port = 63352;
    private static final int tickMillis = 10;
    private static final int activationTicks = 50;

    private final Map<String, Integer> vars = new LinkedHashMap<>();
    private final int objectPosition;
    private int fingers;
    private int request;
    private int activationLeft;

    public GripperDriver(int objectPosition) {
        this.objectPosition = objectPosition;
        for (String name : new String[]{"ACT", "GTO", "ATR", "ARD", "FOR", "SPE", "STA"}) {
            vars.put(name, 0);
        }
    }

    public static void main(String[] args) throws IOException {
        GripperDriver driver = new GripperDriver(args.length > 0 ? Integer.parseInt(args[0]) : -1);
        Thread motion = new Thread(() -> {
            while (true) {
                driver.tick();
                try {
                    Thread.sleep(tickMillis);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        motion.setDaemon(true);
        motion.start();

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Gripper driver stand-in listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    driver.serve(client);
                } catch (IOException ex) {
                    // the client left: take the next one
                }
            }
        }
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        PrintWriter out = new PrintWriter(client.getOutputStream());
        String line;
        while ((line = in.readLine()) != null) {
            out.print(answer(line.trim()) + "\n");
            out.flush();
        }
    }

    synchronized String answer(String line) {
        String[] words = line.split(" ");
        if (words.length == 2 && words[0].equals("GET")) {
            return words[1] + " " + get(words[1]);
        }
        if (words.length == 3 && words[0].equals("SET")) {
            try {
                return set(words[1], Integer.parseInt(words[2])) ? "ack" : "ERR";
            } catch (NumberFormatException ex) {
                return "ERR";
            }
        }
        return "ERR";
    }

    private String get(String name) {
        switch (name) {
            case "POS":
                return String.valueOf(fingers);
            case "OBJ":
                if (fingers == target()) {
                    return "3";
                }
                return blockedByObject() ? "2" : "0";
            case "DRI":
                return "STAND-IN READY";
            case "VER":
                return "STAND-IN 1.0";
            default:
                return vars.containsKey(name) ? String.valueOf(vars.get(name)) : "?";
        }
    }

    private boolean set(String name, int value) {
        if (name.equals("POS")) {
            request = Math.max(0, Math.min(255, value));
            return true;
        }
        if (!vars.containsKey(name)) {
            return false;
        }
        vars.put(name, value);
        if (name.equals("ACT") && value == 0) {
            vars.put("STA", 0);
        } else if (name.equals("ACT") && vars.get("STA") == 0) {
            vars.put("STA", 1);
            activationLeft = activationTicks;
        } else if (name.equals("GTO")) {
            // a new go-to ends an auto-release
            vars.put("ATR", 0);
        }
        return true;
    }

    /** Where the fingers go: fully open or closed during an auto-release, else the request. */
    private int target() {
        if (vars.get("ATR") == 1) {
            return vars.get("ARD") == 1 ? 255 : 0;
        }
        return request;
    }

    private boolean blockedByObject() {
        return objectPosition >= 0 && fingers == objectPosition && target() > fingers;
    }

    /** One step of the simulated gripper: activation, then the fingers' motion. */
    synchronized void tick() {
        if (vars.get("STA") == 1 && --activationLeft <= 0) {
            vars.put("STA", 3);
        }
        boolean moving = vars.get("GTO") == 1 || vars.get("ATR") == 1;
        if (vars.get("STA") != 3 || !moving || blockedByObject()) {
            return;
        }
        int step = 1 + vars.get("SPE") / 16;
        int target = target();
        if (target > fingers) {
            int limit = objectPosition >= fingers ? Math.min(target, objectPosition) : target;
            fingers = Math.min(limit, fingers + step);
        } else {
            fingers = Math.max(target, fingers - step);
        }
    }
}
