/*
 * Turns a list of console lines, nested command lists and Runnables into the input of one
 * Server.run in a given folder, and returns everything the server printed as a UTF-8 string. The
 * input stream pulls from a queue only when the server reads, so a Runnable's effect falls between
 * the line before it and the line after it. A test can therefore edit config files mid-run and, by
 * reusing a folder, start a later run on the saved world. cable builds wired setups, and count
 * tallies matches in the output.
 */
package com.lorvivik.ccbackbone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import standin.Server;

/** Runs the stand-in server from the README's start on typed lines; a Runnable runs between two lines, a List
 * stands for its lines. */
final class Script {
    private Script() {}

    static String run(Path folder, Object... lines) {
        // List.of rejects null elements, so no script entry may be null.
        ArrayDeque<Object> queue = new ArrayDeque<>(List.of(lines));
        InputStream input = new InputStream() {
            byte[] line = new byte[0];
            int at;

            // Single-byte reads go through the bulk read below, and a result below zero is passed
            // on as end of input.
            @Override public int read() { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0]; }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // Runnables and Lists add no bytes, so the loop keeps taking entries until a text
                // line has unread bytes or the queue is empty.
                while (at == line.length) {
                    Object next = queue.poll();
                    // An empty queue reports end of input, and that is the only way a run ends
                    // from this side.
                    if (next == null) return -1;
                    // Adding the reversed list at the head keeps its original order. A list nested
                    // inside it unfolds on a later pass.
                    if (next instanceof List<?> more) more.reversed().forEach(queue::addFirst);
                    else if (next instanceof Runnable action) action.run();
                    else { line = (next + "\n").getBytes(StandardCharsets.UTF_8); at = 0; }
                }
                // A line longer than the caller's buffer is handed over in pieces across calls,
                // with at recording how far it has been read.
                int n = Math.min(length, line.length - at);
                System.arraycopy(line, at, buffer, offset, n);
                at += n;
                return n;
            }
        };
        var output = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, and the output buffer is read only after
        // Server.run returns.
        Server.run(folder, input, new PrintStream(output, true, StandardCharsets.UTF_8));
        return output.toString(StandardCharsets.UTF_8);
    }

    /** A cable along x from a computer at x0 to one at x1 (y 64, z 0), with a wired modem beside each. */
    static List<String> cable(int x0, int x1) {
        List<String> lines = new ArrayList<>(List.of("setblock " + x0 + " 64 0 computercraft:computer_normal",
                "setblock " + (x0 + 1) + " 64 0 computercraft:cable[modem=west]",
                "setblock " + (x1 - 1) + " 64 0 computercraft:cable[modem=east]",
                "setblock " + x1 + " 64 0 computercraft:computer_normal"));
        // Plain cable fills x0 + 2 through x1 - 2. For example, cable(0, 6) places computers at 0
        // and 6, modem cables at 1 and 5, and plain cables at 2, 3 and 4.
        IntStream.range(x0 + 2, x1 - 1).forEach(x -> lines.add("setblock " + x + " 64 0 computercraft:cable"));
        return lines;
    }

    static int count(String output, String text) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts.
        // count("a<->b<->", "<->") splits into "a", "b" and "" and returns 2.
        return output.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
