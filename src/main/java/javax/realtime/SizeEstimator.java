/*
 * Sums a byte estimate from three kinds of reservation. Class reservations use the instance size
 * the VM reports through sizeOf. Array reservations use an array header plus length times an
 * element width. Another estimator is folded in as its current total times a count. Class and
 * array reservations also bump numberOfObjects, but folding in another estimator leaves it
 * untouched. getEstimate returns the running total, which only ever grows by these additions.
 */
package javax.realtime;

/**
 * Accumulates an estimate of the memory, in bytes, needed for a set of
 * objects and arrays.
 */
public final class SizeEstimator {

    private long estimate= 0;
    private long numberOfObjects= 0;

    /**
     * Read only by arrayOverhead, which takes an array header to be the size of a plain Object
     * instance.
     */
    static private Class objectClass = Object.class;

    // entry lengths in bytes, indexed by type
    static private int[] basicLengths = {0,0,4,0,
                                         1,2,4,8,
                                         1,2,4,8,0,0,0,0,0,0};

    /**
     * Indices into basicLengths: INT_INDX gives 4 bytes, LONG_INDX gives 8, BOOLEAN_INDX gives 1,
     * and CLASS_INDX gives 4 for a reference slot.
     */
    static private int CLASS_INDX = 2;
    static private int BOOLEAN_INDX = 4;
    static private int CHAR_INDX = 5;
    static private int FLOAT_INDX = 6;
    static private int DOUBLE_INDX = 7;
    static private int BYTE_INDX = 8;
    static private int SHORT_INDX = 9;
    static private int INT_INDX = 10;
    static private int LONG_INDX = 11;

    public void reserve(Class cls, int count) {
        if (cls==null) {
            throw new IllegalArgumentException("Class passed was null");
        }
            // Example: count 3 of a class whose instances are 16 bytes adds 48 to the estimate and
            // 3 to numberOfObjects.
            estimate+=count*sizeOf(cls);
            numberOfObjects+=count;
    }

    public void reserve(SizeEstimator s, int count) {
        if (s==null) {
            throw new IllegalArgumentException("SizeEstimator object passed was null");
        }
        // Uses s's total at the time of this call, so later reservations on s are not reflected
        // here.
        estimate+=s.getEstimate()*count;
    }

    public void reserve(SizeEstimator s) {
        reserve(s, 1);
    }


    public void reserveArray(int length) {
        if (length<0) {
            throw new IllegalArgumentException("length < 0");
        }
        // Each element is counted as a 4-byte reference; example: length 10 adds the header size
        // plus 40.
        estimate += arrayOverhead()+ length*sizeOfRefEntry();
        numberOfObjects+=1;
    }


    public void reserveArray(int length, Class type) {
        if (length<0) {
            throw new IllegalArgumentException("length < 0");
        }
	
	int sub_length;

	// Any type other than the eight primitives, including null, falls through to the 4-byte
	// reference width; example: long with length 3 adds the header plus 24.
	if (type==byte.class) {sub_length=sizeOfByteEntry();
	}else if (type==boolean.class) {sub_length=sizeOfBooleanEntry();
	}else if (type==short.class) {sub_length=sizeOfShortEntry();
	}else if (type==long.class) {sub_length=sizeOfLongEntry();
	}else if (type==int.class) {sub_length=sizeOfIntEntry();
	}else if (type==char.class) {sub_length=sizeOfCharEntry();
	}else if (type==float.class) {sub_length=sizeOfFloatEntry();
	}else if (type==double.class) {sub_length=sizeOfDoubleEntry();
	}else {sub_length=sizeOfRefEntry();
	}
	
        numberOfObjects+=1;
        estimate += arrayOverhead()+ length*sub_length;

    }

    public long getEstimate() {
        return estimate;
    }

    // size of an instance of the given class, supplied by the VM
    private native int sizeOf(Class c);

    private int arrayOverhead() {
	return sizeOf(objectClass);
    }

    private static int sizeOfRefEntry() {
	return basicLengths[CLASS_INDX];
    }

    private static int sizeOfByteEntry() {
	return basicLengths[BYTE_INDX];
    }
 
    private static int sizeOfCharEntry() {
	return basicLengths[CHAR_INDX];
    }
  
    private static int sizeOfShortEntry() {
	return basicLengths[SHORT_INDX];
    }
  
    private static int sizeOfIntEntry() {
	return basicLengths[INT_INDX];
    }

    private static int sizeOfLongEntry() {
	return basicLengths[LONG_INDX];
    }

    private static int sizeOfFloatEntry() {
	return basicLengths[FLOAT_INDX];
    }

    private static int sizeOfDoubleEntry() {
	return basicLengths[DOUBLE_INDX];
    }

    private static int sizeOfBooleanEntry() {
	return basicLengths[BOOLEAN_INDX];
    }

}
