import javax.realtime.AbsoluteTime;
import javax.realtime.AsyncEventHandler;
import javax.realtime.OneShotTimer;
import javax.realtime.POSIXSignalHandler;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;

import java.util.concurrent.CountDownLatch;

/**
 * A short tour of the library: a periodic real-time thread, an event fired by a one-shot timer,
 * and a handler for a POSIX signal that the program sends itself.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // A periodic thread: released every 100 ms, it prints its first five releases.
        RealtimeThread periodic = new RealtimeThread(
                new PriorityParameters(30),
                new PeriodicParameters(new RelativeTime(100, 0))) {
            public void run() {
                AbsoluteTime start = getEffectiveStartTime();
                for (int release = 1; release <= 5; release++) {
                    // The last release time minus the start time gives each release's offset from
                    // the start. With a null destination, subtract makes a new RelativeTime on
                    // every pass.
                    RelativeTime since = getLastReleaseTime().subtract(start, null);
                    System.out.printf("periodic release %d at %d ms%n", release, since.getMilliseconds());
                    // Blocks until the next release, one period later, so the offsets printed step
                    // by about 100 ms.
                    waitForNextPeriod();
                }
            }
        };
        periodic.start();
        // Joined so that the timer part starts only after all five releases have printed.
        periodic.join();

        // An event whose handler a one-shot timer fires 200 ms after it starts.
        CountDownLatch timerFired = new CountDownLatch(1);
        AsyncEventHandler onTimer = new AsyncEventHandler() {
            public void handleAsyncEvent() {
                System.out.println("timer handler ran");
                timerFired.countDown();
            }
        };
        OneShotTimer timer = new OneShotTimer(new RelativeTime(200, 0), onTimer);
        long armed = System.nanoTime();
        timer.start();
        timerFired.await();
        // The nanoTime difference divided by 1_000_000 gives whole milliseconds, which should be
        // close to 200.
        System.out.printf("one-shot timer fired after %d ms%n", (System.nanoTime() - armed) / 1_000_000);
        timer.destroy();

        // A handler for SIGWINCH, and the signal sent to this process.
        CountDownLatch signalled = new CountDownLatch(1);
        AsyncEventHandler onSignal = new AsyncEventHandler() {
            public void handleAsyncEvent() {
                System.out.println("SIGWINCH handler ran");
                signalled.countDown();
            }
        };
        // Added before the signal is sent, so that the signal finds a handler to release.
        POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGWINCH, onSignal);
        long pid = ProcessHandle.current().pid();
        new ProcessBuilder("kill", "-WINCH", Long.toString(pid)).inheritIO().start().waitFor();
        // waitFor only waits for kill to exit, and the handler may run after that, hence this
        // wait.
        signalled.await();
        POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGWINCH, onSignal);

        System.out.println("done");
    }
}
