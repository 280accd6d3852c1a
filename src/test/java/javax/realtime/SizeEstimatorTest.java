/*
 * Checks that SizeEstimator.reserve adds the VM's size for each reserved instance of a class, and
 * that it rejects a null class.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SizeEstimatorTest {

    static class Sample {
        long a;
        long b;
        Object c;
    }

    @Test
    void reserveCountsInstancesAtTheVmSize() {
        SizeEstimator one = new SizeEstimator();
        one.reserve(Sample.class, 1);
        SizeEstimator three = new SizeEstimator();
        three.reserve(Sample.class, 3);

        assertTrue(one.getEstimate() > 16, "the VM's size covers the two longs and a header");
        // Reserving three Sample instances costs exactly three times as much as reserving one.
        assertEquals(3 * one.getEstimate(), three.getEstimate());
        assertThrows(IllegalArgumentException.class, () -> one.reserve((Class) null, 1));
    }
}
