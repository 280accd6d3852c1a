/*
 * Sends real POSIX signals with the kill command, both to this JVM and to child JVMs, to check how
 * AsyncEvent.bindTo and POSIXSignalHandler route them. A bound signal runs the event's handlers
 * instead of the JVM's own handler. The in-process tests install a counting JVM handler through
 * sun.misc.Signal to catch signals that fall through, and restore the previous handler in a
 * finally block. winchUntil sends one SIGWINCH and waits until one counter reaches a given value.
 * The last test starts three child JVMs that load POSIXSignalHandler and checks each child's exit
 * status after a different signal.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import sun.misc.Signal;
import sun.misc.SignalHandler;

class SignalTest {

    /**
     * The signal every in-process test sends; its JVM-level handler is swapped in and restored
     * around each test.
     */
    static final Signal WINCH = new Signal("WINCH");

    /**
     * Counts handleAsyncEvent calls; the AtomicInteger lets the test thread read a count that the
     * handler's thread writes.
     */
    static class Counting extends AsyncEventHandler {
        final AtomicInteger runs = new AtomicInteger();

        public void handleAsyncEvent() {
            runs.incrementAndGet();
        }
    }

    static void kill(String signal, long pid) throws Exception {
        // The kill command must exit with status 0, so a signal it could not deliver fails the
        // test.
        assertEquals(0, new ProcessBuilder("kill", "-" + signal, Long.toString(pid))
                .start().waitFor());
    }

    /** Sends SIGWINCH to this JVM and waits until the count reaches the expected value. */
    static void winchUntil(AtomicInteger count, int expected) throws Exception {
        kill("WINCH", ProcessHandle.current().pid());
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls every 10 ms for up to 10 seconds, then falls through to the assertion even if the
        // count never arrives.
        while (count.get() < expected && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        // The extra pause lets an unwanted extra run show up before the exact count is checked.
        Thread.sleep(100);
        assertEquals(expected, count.get());
    }

    @Test
    void boundEventRunsOncePerSignalAndUnbindGivesTheSignalBack() throws Exception {
        AtomicInteger jvm = new AtomicInteger();
        // The JVM-level handler counts signals that reach the JVM instead of the bound event; the
        // handler it replaces is kept for the finally block.
        SignalHandler before = Signal.handle(WINCH, s -> jvm.incrementAndGet());
        try {
            AsyncEvent ae = new AsyncEvent();
            Counting h = new Counting();
            ae.addHandler(h);
            // From here on, SIGWINCH raises happening "28", as the runs below show.
            ae.bindTo("28");
            winchUntil(h.runs, 1);
            winchUntil(h.runs, 2);
            // While the event was bound, neither signal reached the JVM handler.
            assertEquals(0, jvm.get());
            // The signals' fires leave no result behind for the next fire() to take.
            Field sem = AsyncEvent.class.getDeclaredField("returnedExceptionSem");
            sem.setAccessible(true);
            assertEquals(0, ((com.timesys.SemHolder) sem.get(ae)).getCount());

            // Once unbound, the next SIGWINCH goes to the JVM handler, and h stays at two runs.
            ae.unbindTo("28");
            winchUntil(jvm, 1);
            assertEquals(2, h.runs.get());
        } finally {
            Signal.handle(WINCH, before);
        }
    }

    /**
     * Public, with a public no-argument constructor, so that ImmortalMemory.newInstance can build
     * priority-20 parameters from the class alone.
     */
    public static class Eligibility extends PriorityParameters {
        public Eligibility() {
            super(20);
        }
    }

    @Test
    void happeningsTheSystemCannotGiveAreRefused() throws Exception {
        AsyncEvent ae = new AsyncEvent();
        // 12 is kept by the JVM and 33 by libc; the others never name a happening.
        for (String id : new String[] {"0", "64", "abc", "12", "33"}) {
            assertEquals("Unsupported happening",
                    assertThrows(UnknownHappeningException.class, () -> ae.bindTo(id)).getMessage());
        }
        // "7" is refused with its own message, unlike the ids above.
        assertEquals("System reserved happening",
                assertThrows(UnknownHappeningException.class, () -> ae.bindTo("7")).getMessage());
        // Unbinding a happening this event is not bound to throws, and a null id is an argument
        // error for either call.
        assertThrows(UnknownHappeningException.class, () -> ae.unbindTo("28"));
        assertThrows(IllegalArgumentException.class, () -> ae.bindTo(null));
        assertThrows(IllegalArgumentException.class, () -> ae.unbindTo(null));

        // Scheduling parameters on the heap are refused; the instance from immortal memory is
        // accepted and returned.
        assertThrows(IllegalArgumentException.class,
                () -> ae.bindTo("28", new PriorityParameters(20)));
        PriorityParameters immortal =
                (PriorityParameters) ImmortalMemory.instance().newInstance(Eligibility.class);
        assertSame(immortal, ae.bindTo("28", immortal));
        // The private dispatcher thread runs with the very object passed to bindTo; reading it
        // takes reflection.
        Field f = AsyncEvent.class.getDeclaredField("heapEventDispatcher");
        f.setAccessible(true);
        assertSame(immortal, ((RealtimeThread) f.get(ae)).getSchedulingParameters());
        // Unbinding gives SIGWINCH back, so the signal is not left bound after the test.
        ae.unbindTo("28");
    }

    @Test
    void posixSignalHandlerAddsRemovesAndSetsHandlers() throws Exception {
        AtomicInteger jvm = new AtomicInteger();
        // As in the first test, signals that no handler takes are counted at the JVM level.
        SignalHandler before = Signal.handle(WINCH, s -> jvm.incrementAndGet());
        Counting a = new Counting();
        Counting b = new Counting();
        try {
            POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGWINCH, a);
            winchUntil(a.runs, 1);
            // From here each SIGWINCH runs both a and b, so a reaches 2 on this signal.
            POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGWINCH, b);
            winchUntil(b.runs, 1);
            // With a removed, only b runs: b goes to 2 and a stays at 2.
            POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGWINCH, a);
            winchUntil(b.runs, 2);
            // Removing the last handler unbinds the signal.
            POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGWINCH, b);
            winchUntil(jvm, 1);
            assertEquals(2, a.runs.get());

            // setHandler replaces whatever handlers are set: a runs alone (3), then b alone (3),
            // and null unbinds the signal so that it reaches the JVM handler again.
            POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGWINCH, a);
            winchUntil(a.runs, 3);
            POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGWINCH, b);
            winchUntil(b.runs, 3);
            POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGWINCH, null);
            winchUntil(jvm, 2);
            assertEquals(3, a.runs.get());
            assertEquals(3, b.runs.get());

            // These signal numbers are refused as arguments.
            for (int sig : new int[] {0, 16, 33}) {
                assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(sig, a));
            }
            // SIGKILL and SIGUSR2 are refused with different messages, and a null handler is an
            // argument error.
            assertEquals("System reserved happening", assertThrows(UnsupportedOperationException.class,
                    () -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGKILL, a)).getMessage());
            assertEquals("Unsupported happening", assertThrows(UnsupportedOperationException.class,
                    () -> POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGUSR2, a)).getMessage());
            assertThrows(IllegalArgumentException.class,
                    () -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGWINCH, null));
        } finally {
            Signal.handle(WINCH, before);
            // Give this JVM its own SIGINT and SIGQUIT back (attaching tools send SIGQUIT).
            POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGINT, null);
            POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGQUIT, null);
        }
    }

    /** A program that only touches POSIXSignalHandler, then waits to be ended by a signal. */
    public static class Child {
        public static void main(String[] args) throws Exception {
            // Loading the class by name runs its static initialisation, which is all the child
            // does before it reports that it is ready.
            Class.forName("javax.realtime.POSIXSignalHandler");
            System.out.println("ready");
            // A child that the signal fails to end still stops waiting after a minute, and the
            // parent destroys it in any case.
            Thread.sleep(60_000);
        }
    }

    @Test
    void signalsEndAProgramWithTheirStatus() throws Exception {
        // Each child gets the same -agentpath as this JVM; orElseThrow fails the test when there
        // is none.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-agentpath:")).findFirst().orElseThrow();
        // The classpath joins the location of the library classes with that of the test classes.
        String cp = new File(POSIXSignalHandler.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()) + File.pathSeparator
                + new File(Child.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String java = ProcessHandle.current().info().command().orElseThrow();
        String[] signals = {"INT", "QUIT", "TERM"};
        // Expected exit statuses: 2 for SIGINT, 3 for SIGQUIT, and 128 + 15 = 143 for SIGTERM.
        int[] expected = {2, 3, 128 + 15};
        Process[] children = new Process[signals.length];
        try {
            // All the children start before any is signalled, so their startups overlap.
            for (int i = 0; i < signals.length; i++) {
                children[i] = new ProcessBuilder(java, agent, "-cp", cp, Child.class.getName())
                        .redirectErrorStream(true).start();
            }
            for (int i = 0; i < signals.length; i++) {
                BufferedReader out = new BufferedReader(
                        new InputStreamReader(children[i].getInputStream()));
                String line;
                // Lines before "ready" are echoed so that the child's output shows in the test
                // log; a null line means the child's output closed first.
                while ((line = out.readLine()) != null && !line.equals("ready")) {
                    System.out.println(line);
                }
                // Signalling only after "ready" means POSIXSignalHandler is already loaded when
                // the signal arrives.
                kill(signals[i], children[i].pid());
            }
            for (int i = 0; i < signals.length; i++) {
                // If a child has not ended within 20 seconds, exitValue throws
                // IllegalThreadStateException and the test fails.
                children[i].waitFor(20, TimeUnit.SECONDS);
                assertEquals(expected[i], children[i].exitValue(), "SIG" + signals[i]);
            }
        } finally {
            // Every started child is destroyed, including those already ended, so none outlives a
            // failure.
            for (Process p : children) {
                if (p != null) {
                    p.destroyForcibly();
                }
            }
        }
    }
}
