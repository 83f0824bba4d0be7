// Stand-in for an ELM327 OBD-II Bluetooth adapter (a device, not rebuilt): it reads commands from
// an InputStream and answers them on an OutputStream as an ELM327 does, from the car data that its
// caller sets (mode 01 PIDs, stored trouble codes, a freeze frame).
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Elm327Adapter {

    private final Map<Integer, int[]> pids = new HashMap<>();
    private final List<String> troubleCodes = new ArrayList<>();
    private final Map<Integer, int[]> freezeFrame = new HashMap<>();
    private String freezeFrameCode;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private boolean echo = true;
    private String previous = "";

    /** The car's reply bytes to mode 01 for this PID; a PID never set answers NO DATA. */
    public synchronized void setPid(int pid, int... bytes) {
        pids.put(pid, bytes);
    }

    public synchronized void setTroubleCodes(String... codes) {
        troubleCodes.clear();
        Collections.addAll(troubleCodes, codes);
    }

    public synchronized List<String> getTroubleCodes() {
        return new ArrayList<>(troubleCodes);
    }

    /** Stores a freeze frame: the code that caused it, and the bytes of each PID it holds. */
    public synchronized void setFreezeFrame(String code, Map<Integer, int[]> frame) {
        freezeFrameCode = code;
        freezeFrame.clear();
        freezeFrame.putAll(frame);
    }

    /** Every command read so far, as it was sent. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Answers commands until the input ends; each reply goes out in one write. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            if (c == '\r') {
                out.write(answer(command.toString()).getBytes("US-ASCII"));
                out.flush();
                command.setLength(0);
            } else if (c != '\n') {
                command.append((char) c);
            }
        }
    }

    /** The full reply to one command line: its echo when echo is on, the answer, and the prompt. */
    public synchronized String answer(String line) {
        received.add(line);
        String echoed = echo ? line + "\r" : "";
        String command = line.replace(" ", "").toUpperCase();
        if (command.isEmpty()) {
            command = previous;
        }
        previous = command;
        return echoed + reply(command) + "\r\r>";
    }

    private String reply(String command) {
        if (command.equals("ATZ")) {
            echo = true;
            return "ELM327 v1.5";
        }
        if (command.matches("ATE[01]")) {
            echo = command.endsWith("1");
            return "OK";
        }
        if (command.matches("ATD|AT[LHS][01]|ATSP[0-9A-C]|ATSH[0-9A-F]{3}")) {
            return "OK";
        }
        if (command.matches("01[0-9A-F]{2}[1-9]?")) {
            int pid = Integer.parseInt(command.substring(2, 4), 16);
            return pids.containsKey(pid) ? "41 " + hex(pid) + hex(pids.get(pid)) : "NO DATA";
        }
        if (command.matches("02[0-9A-F]{2}00")) {
            int pid = Integer.parseInt(command.substring(2, 4), 16);
            if (freezeFrameCode == null) {
                return "NO DATA";
            }
            if (pid == 0x02) {
                return "42 02 00 " + hex(codeBytes(freezeFrameCode));
            }
            return freezeFrame.containsKey(pid) ? "42 " + hex(pid) + "00 " + hex(freezeFrame.get(pid)) : "NO DATA";
        }
        if (command.equals("03")) {
            if (troubleCodes.isEmpty()) {
                return "NO DATA";
            }
            StringBuilder reply = new StringBuilder("43 " + hex(troubleCodes.size()));
            for (String code : troubleCodes) {
                reply.append(hex(codeBytes(code)));
            }
            return reply.toString();
        }
        if (command.equals("04")) {
            troubleCodes.clear();
            freezeFrameCode = null;
            freezeFrame.clear();
            return "44";
        }
        return "?";
    }

    /** The two bytes of a code such as "P0133": the letter in the top two bits, then four hex digits. */
    private static int[] codeBytes(String code) {
        int letter = "PCBU".indexOf(code.charAt(0));
        int digits = Integer.parseInt(code.substring(1), 16);
        return new int[]{(letter << 6) | (digits >> 8), digits & 0xFF};
    }

    /** Each byte as two upper-case hex digits followed by a space. */
    private static String hex(int... bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append(String.format("%02X ", b));
        }
        return text.toString();
    }
}
