package ralnonor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs the client in this JVM as a user starts it (own home folder, client.xml,
 * console on standard input and output), starts other members as processes, and finds windows.
 */
final class Harness {

    static Path home;
    static Path source;
    private static final BlockingQueue<Integer> input = new LinkedBlockingQueue<>();
    private static final StringBuffer output = new StringBuffer();

    private Harness() {
    }

    /**
     * Prepare a home folder with a client.xml made from client.xml.template.
     *
     * @param user Login name (also the user id and the single instance port)
     * @param replacements Pairs of template text and its replacement
     */
    static void prepare(String user, String... replacements) throws IOException {
        home = Files.createTempDirectory("rn-" + user);
        source = Files.createDirectories(home.resolve("src"));
        System.setProperty("user.home", home.toString());
        System.setProperty("user.name", user);
        String xml = new String(Files.readAllBytes(Paths.get("client.xml.template")), StandardCharsets.UTF_8)
                .replace("/path/to/folder", source.toString()).replace("<delay>2", "<delay>1");
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(home.resolve(".RalnoNor"));
        Files.write(home.resolve(".RalnoNor/client.xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Start RalnoNor.main with the console on this harness.
     */
    static void start(final String... args) {
        System.setIn(new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    int b = input.take();
                    if (b < 0) {
                        // the end of input stays
                        input.add(b);
                    }
                    return b;
                } catch (InterruptedException ex) {
                    return -1;
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // returns as soon as a byte is typed, as a console does, instead of waiting for len bytes
                int next = read();
                if (next < 0) {
                    return -1;
                }
                b[off] = (byte) next;
                return 1;
            }
        });
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                output.append((char) b);
            }
        }, true));
        Thread main = new Thread(() -> RalnoNor.main(args), "main-under-test");
        main.setDaemon(true);
        main.start();
    }

    static void awaitConsole() {
        await(() -> output.indexOf("Type 'help'") >= 0, 120, "console start");
    }

    /**
     * Type a console command and return what it printed up to the next prompt.
     */
    static String command(String line) {
        final int mark = output.length();
        for (byte b : (line + "\n").getBytes(StandardCharsets.UTF_8)) {
            input.add(b & 0xff);
        }
        await(() -> output.indexOf("\n> ", mark) >= 0, 60, "console answer to " + line);
        return output.substring(mark, output.indexOf("\n> ", mark));
    }

    /**
     * End the console's input, as a closed pipe does, and return what the console printed in the
     * next 2 s.
     */
    static String endInput() {
        final int mark = output.length();
        input.add(-1);
        sleep(2000);
        return output.substring(mark);
    }

    /**
     * Repeat a console command until its answer contains the text.
     */
    static String commandUntil(String line, String expected) {
        long end = System.currentTimeMillis() + 60000;
        String answer;
        while (!(answer = command(line)).contains(expected)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("'" + line + "' did not give '" + expected + "': " + answer);
            }
            sleep(300);
        }
        return answer;
    }

    static void await(Supplier<Boolean> condition, int seconds, String what) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            sleep(200);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    static Path write(String name, String content) throws IOException {
        Path file = source.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Start RalnoNor (or another main class) as its own process, as the README does.
     */
    static Process spawn(Path workDir, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=./lib", "-Dhazelcast.local.localAddress=127.0.0.1", "-Duser.home=" + home, "-Duser.name=" + System.getProperty("user.name"),
                "-cp", System.getProperty("java.class.path")));
        if (!args[0].contains(".")) {
            cmd.add(RalnoNor.class.getName());
        }
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(workDir.toFile())
                .redirectErrorStream(true).redirectOutput(new File(workDir.toFile(), "process.log")).start();
    }

    /**
     * Find a showing component of a type in any window.
     */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                T found = find(window, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
        if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Component> T awaitComponent(Class<T> type, Predicate<T> test, String what) {
        Object[] found = new Object[1];
        await(() -> (found[0] = find(type, test)) != null, 60, what);
        return type.cast(found[0]);
    }

    /**
     * Click the showing button with this text, on the event thread.
     */
    static void click(String text) {
        AbstractButton button = awaitComponent(AbstractButton.class, b -> text.equals(b.getText()), "button " + text);
        SwingUtilities.invokeLater(button::doClick);
    }
}
