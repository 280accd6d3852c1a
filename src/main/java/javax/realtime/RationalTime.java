package javax.realtime;

/**
 * A relative time that is divided into a number of occurrences, its frequency.
 */
public class RationalTime extends RelativeTime {

    int frequency;

    /** The given number of occurrences in one second. */
    public RationalTime(int frequency) {
        // One second, 1000 ms, shared by the occurrences. For example, a frequency of 50 means one
        // occurrence every 20 ms.
        super(1000, 0);
        this.frequency = frequency;
    }

    /** Copies the value and clock, and the frequency when time is a rational time too. */
    public void set(HighResolutionTime time) {
        super.set(time);
        // Other times leave this object's frequency unchanged.
        if (time instanceof RationalTime) {
            frequency = ((RationalTime) time).frequency;
        }
    }
}
