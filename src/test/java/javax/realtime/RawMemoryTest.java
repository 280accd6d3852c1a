/*
 * Checks raw memory access by letting the physical memory manager pick a free range and then
 * mapping more objects onto that range or parts of it. A test first builds an access with only a
 * type and a size, then reads the range's physical base back through physicalBase. Accesses made
 * on that base alias the same memory, so a value written through one can be read through another.
 * The tests cover scalar and float round trips, offset, size and array bound checks, and refusals
 * by the manager for unknown types, ranges outside the space and conflicting types. They also
 * cover factory registration rules and physical memory areas that hold their range exclusively.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class RawMemoryTest {

    /**
     * Short names for the two memory types that every test maps.
     */
    static final RawMemoryName MEM = RawMemoryAccess.MEM_ACCESS;
    static final RawMemoryName IO = RawMemoryAccess.IO_ACCESS;

    /** The physical base of a mapping. */
    static long physicalBase(RawMemoryAccess rma) {
        // Turns the mapped virtual address back into the physical base that the manager assigned,
        // so that a second access can be built on exactly the same physical range.
        return PhysicalMemoryManager.getPhysical(rma.getMappedAddress());
    }

    /**
     * Reads an int straight from a virtual address, bypassing RawMemoryAccess, so a test can prove
     * that the accessor wrote to its mapped address. The Unsafe instance is fetched by reflection
     * from its private static field because Unsafe.getUnsafe refuses ordinary callers.
     */
    static int readInt(long address) throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return ((sun.misc.Unsafe) f.get(null)).getInt(address);
    }

    @Test
    void valuesRoundTripAndMappingsOfOneRangeShareThem() throws Exception {
        // The manager picks a 128-byte range for chosen; rma then maps only the first 64 bytes of
        // that same physical range.
        RawMemoryAccess chosen = new RawMemoryAccess(MEM, 128);
        long base = physicalBase(chosen);
        RawMemoryAccess rma = new RawMemoryAccess((PhysicalMemoryName) MEM, base, 64);

        rma.setInt(8, 0x12345678);
        assertEquals(0x12345678, rma.getInt(8));
        // The raw read at mapped address + 8 shows that offsets are byte offsets from the start of
        // the mapping.
        assertEquals(0x12345678, readInt(rma.getMappedAddress() + 8));
        rma.setByte(0, (byte) -7);
        rma.setShort(2, (short) -300);
        rma.setLong(16, Long.MIN_VALUE + 5);
        assertEquals(-7, rma.getByte(0));
        assertEquals(-300, rma.getShort(2));
        assertEquals(Long.MIN_VALUE + 5, rma.getLong(16));

        byte[] bytes = new byte[5];
        // setBytes copies source elements 1..3 (2, 3, 4) to offsets 24..26; getBytes puts them in
        // bytes[2..4] and leaves bytes[0] and bytes[1] at zero.
        rma.setBytes(24, new byte[] {1, 2, 3, 4, 5}, 1, 3);
        rma.getBytes(24, bytes, 2, 3);
        assertArrayEquals(new byte[] {0, 0, 2, 3, 4}, bytes);
        short[] shorts = new short[2];
        rma.setShorts(28, new short[] {-1, 9}, 0, 2);
        rma.getShorts(28, shorts, 0, 2);
        assertArrayEquals(new short[] {-1, 9}, shorts);
        int[] ints = new int[3];
        // Only elements 1 and 2 (-8, 9) are written, at offsets 32 and 36, and they are read back
        // into ints[1..2], so ints[0] stays 0.
        rma.setInts(32, new int[] {7, -8, 9}, 1, 2);
        rma.getInts(32, ints, 1, 2);
        assertArrayEquals(new int[] {0, -8, 9}, ints);
        long[] longs = new long[2];
        rma.setLongs(40, new long[] {Long.MAX_VALUE, 3}, 0, 2);
        rma.getLongs(40, longs, 0, 2);
        assertArrayEquals(new long[] {Long.MAX_VALUE, 3}, longs);

        // other starts 8 bytes into the physical range, so its offset 0 is rma's offset 8, which
        // holds 0x12345678, and its offset 4 is rma's offset 12.
        RawMemoryAccess other = new RawMemoryAccess(MEM, base + 8, 8);
        assertEquals(0x12345678, other.getInt(0));
        other.setInt(4, 99);
        assertEquals(99, rma.getInt(12));

        // The base that the manager chose is kept: map() maps the same range again.
        chosen.unmap();
        // A plain map() reuses the kept base; a result other than -1 shows that the mapping came
        // back.
        assertNotEquals(-1, chosen.map());
        // The 99 written through other at rma's offset 12 is read again, so the remapping reached
        // the same physical memory.
        assertEquals(99, chosen.getInt(12));
    }

    @Test
    void accessesOutsideTheMappingAreRefused() {
        // A 16-byte mapping, so valid offsets run from 0 to 15.
        RawMemoryAccess rma = new RawMemoryAccess(MEM, 16);
        assertThrows(OffsetOutOfBoundsException.class, () -> rma.getByte(-1));
        assertThrows(OffsetOutOfBoundsException.class, () -> rma.setByte(16, (byte) 0));
        // An offset inside the mapping whose value runs past the end gives
        // SizeOutOfBoundsException rather than the offset error: an int at 13 would need bytes
        // 13..16.
        assertThrows(SizeOutOfBoundsException.class, () -> rma.getInt(13));
        // Two longs from offset 8 would need bytes 8..23, which is past the end of the 16 bytes.
        assertThrows(SizeOutOfBoundsException.class, () -> rma.setLongs(8, new long[2], 0, 2));
        // Array bounds are checked separately: start 1 with count 2 needs index 2 of a two-element
        // array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> rma.getInts(0, new int[2], 1, 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> rma.setShorts(0, new short[2], -1, 1));
        // Writes to the last int slot, so that the value can be checked after the remapping below.
        rma.setInt(12, 5);

        // The address is kept so that the later map calls can reuse the same virtual address.
        long address = rma.getMappedAddress();
        rma.unmap();
        // Once the memory is unmapped, an offset that was valid now fails with this size exception
        // and message.
        SizeOutOfBoundsException e = assertThrows(SizeOutOfBoundsException.class, () -> rma.getInt(12));
        assertEquals("Memory not mapped", e.getMessage());
        assertThrows(SizeOutOfBoundsException.class, () -> rma.setBytes(0, new byte[1], 0, 1));
        // map(address, size) refuses a negative address and, on the next line, a zero size.
        assertThrows(IllegalArgumentException.class, () -> rma.map(-1, 16));
        assertThrows(IllegalArgumentException.class, () -> rma.map(address, 0));
        rma.map();
        assertEquals(5, rma.getInt(12));

        // Mapped again with a smaller size, the checks follow the new size.
        rma.unmap();
        // With only 8 bytes, offset 12 is outside the mapping (offset error), while a long at 4
        // starts inside but would end at 12 (size error).
        rma.map(address, 8);
        assertThrows(OffsetOutOfBoundsException.class, () -> rma.getInt(12));
        assertThrows(SizeOutOfBoundsException.class, () -> rma.getLong(4));
        // Mapped at the same address with a larger size, they follow the new size too.
        rma.map(address, 16);
        // The int at 12 is accepted again, so the bounds grew back to 16 bytes.
        rma.setInt(12, 6);
    }

    @Test
    void floatAccessRoundTripsWithTheSameChecks() throws Exception {
        RawMemoryFloatAccess fa = new RawMemoryFloatAccess(MEM, 32);
        fa.setDouble(8, Math.PI);
        fa.setFloat(0, 1.5f);
        assertEquals(Math.PI, fa.getDouble(8));
        assertEquals(1.5f, fa.getFloat(0));
        float[] floats = new float[2];
        // Float elements 1 and 2 (2f, 3f) go to offsets 16 and 20 and come back into floats[0..1].
        fa.setFloats(16, new float[] {1f, 2f, 3f}, 1, 2);
        fa.getFloats(16, floats, 0, 2);
        assertArrayEquals(new float[] {2f, 3f}, floats);
        double[] doubles = new double[3];
        // The doubles overwrite the floats at 16..31; getDoubles fills doubles[1..2] and leaves
        // doubles[0] at 0.
        fa.setDoubles(16, new double[] {-0.5, 4.25}, 0, 2);
        fa.getDoubles(16, doubles, 1, 2);
        assertArrayEquals(new double[] {0, -0.5, 4.25}, doubles);

        // A double at 28 would need bytes 28..35 of a 32-byte mapping.
        assertThrows(SizeOutOfBoundsException.class, () -> fa.getDouble(28));
        assertThrows(OffsetOutOfBoundsException.class, () -> fa.setFloat(32, 0f));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> fa.getDoubles(0, new double[1], 0, 2));
        // Three doubles from 16 would need 24 bytes, but only 16 remain.
        assertThrows(SizeOutOfBoundsException.class, () -> fa.setDoubles(16, new double[3], 0, 3));
        fa.unmap();
        assertThrows(SizeOutOfBoundsException.class, () -> fa.getFloat(0));
    }

    @Test
    void managerRefusesUnknownTypesRangesOutsideTheSpaceAndConflictingTypes() {
        // A plain Object as the type, or a memory name with no factory behind it, is refused as
        // unsupported.
        assertThrows(UnsupportedPhysicalMemoryException.class, () -> new RawMemoryAccess(new Object(), 64));
        assertThrows(UnsupportedPhysicalMemoryException.class,
                     () -> new RawMemoryAccess(new PhysicalMemoryName() { }, 4096, 64));
        // Bases that the manager picked for each type, used below to provoke type conflicts.
        long mem = physicalBase(new RawMemoryAccess(MEM, 64));
        long io = physicalBase(new RawMemoryAccess(IO, 8));

        assertThrows(OffsetOutOfBoundsException.class, () -> new RawMemoryAccess(MEM, -64, 64));
        assertThrows(OffsetOutOfBoundsException.class, () -> new RawMemoryAccess(MEM, Long.MAX_VALUE / 2, 64));
        assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess(MEM, mem, Long.MAX_VALUE / 2));
        assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess(IO, Long.MAX_VALUE / 2));
        // Mapping one type over a range that the manager gave to the other type is a conflict, in
        // both directions.
        assertThrows(MemoryTypeConflictException.class, () -> new RawMemoryAccess(MEM, io, 8));
        assertThrows(MemoryTypeConflictException.class, () -> new RawMemoryAccess(IO, mem, 8));
    }

    /** A second factory for MEM_ACCESS. */
    public static class MemAgain implements RawScalarAccessFactory {
        public MemAgain() {
        }

        public RawMemoryName getName() {
            return MEM;
        }

        /**
         * Returns null; the tests only register this factory to reach the registration checks.
         */
        public RawScalarAccess newRawScalarAccess(long base, long size) {
            return null;
        }
    }

    /**
     * A memory name with no factory: an instance made with new lives on the heap, and one made
     * through immortal.newInstance lives in immortal memory.
     */
    public static class Name implements RawMemoryName {
        public Name() {
        }
    }

    /** A float access factory for the name that the test makes in immortal memory. */
    public static class FloatFactory implements RawAccessFactory {
        /**
         * Static so the test can set the name before registering, because registration asks the
         * factory for it.
         */
        static RawMemoryName name;

        public FloatFactory() {
        }

        public RawMemoryName getName() {
            return name;
        }

        public RawAccess newRawAccess(long base, long size) {
            // Always maps MEM memory, so any name served by this factory aliases the MEM range at
            // the given base.
            return new RawMemoryFloatAccess(MEM, base, size);
        }
    }

    /**
     * Builds a heap factory that reports the given name. The checks are met in order: a null name
     * gives "Null type", a heap name gives the immortal type check, and only then does the
     * factory's own location fail.
     */
    static RawScalarAccessFactory named(RawMemoryName name) {
        return new MemAgain() {
            public RawMemoryName getName() {
                return name;
            }
        };
    }

    @Test
    void factoriesGiveAccessObjectsAndRegistrationRefusesBadFactories() throws Exception {
        RawMemoryAccess probe = new RawMemoryAccess(MEM, 32);
        long base = physicalBase(probe);
        // A MEM access created at probe's base aliases probe, so the long written through one is
        // read through the other.
        RawScalarAccess mem = RawMemoryAccess.createRmaInstance(MEM, base, 32);
        mem.setLong(8, 77);
        assertEquals(77, probe.getLong(8));
        // IO access at physical base 0.
        RawScalarAccess io = RawMemoryAccess.createRmaInstance(IO, 0, 16);
        io.setShort(2, (short) 5);
        assertEquals(5, io.getShort(2));

        ImmortalMemory immortal = ImmortalMemory.instance();
        assertEquals("Null factory", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryAccess.registerAccessFactory(null)).getMessage());
        assertEquals("Null type", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryAccess.registerAccessFactory(named(null))).getMessage());
        assertEquals("Type must be in immortal memory", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryAccess.registerAccessFactory(named(new Name()))).getMessage());
        assertEquals("factory must be in immortal memory", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryAccess.registerAccessFactory(new MemAgain())).getMessage());
        // Made in immortal memory, so it passes every check except the one against the factory
        // already registered for MEM.
        RawScalarAccessFactory again = (RawScalarAccessFactory) immortal.newInstance(MemAgain.class);
        assertEquals("Duplicate access class for type", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryAccess.registerAccessFactory(again)).getMessage());

        // Float access: without a factory for the name, a RawMemoryFloatAccess is mapped.
        RawMemoryFloatAccess plain = RawMemoryFloatAccess.createFpAccessInstance(MEM, base, 32);
        plain.setDouble(16, 0.25);
        // A second float access made at the same base reads the 0.25, showing that both map the
        // same memory.
        assertEquals(0.25, RawMemoryFloatAccess.createFpAccessInstance(MEM, base, 32).getDouble(16));
        // The name is made in immortal memory before the factory is registered, since registration
        // reads it through getName.
        FloatFactory.name = (RawMemoryName) immortal.newInstance(Name.class);
        RawMemoryFloatAccess.registerFPAccessFactory((RawAccessFactory) immortal.newInstance(FloatFactory.class));
        // Through the new factory the name maps MEM memory at base, so the earlier 0.25 is
        // visible.
        assertEquals(0.25, RawMemoryFloatAccess.createFpAccessInstance(FloatFactory.name, base, 32).getDouble(16));
        assertThrows(IllegalArgumentException.class, () -> RawMemoryFloatAccess.registerFPAccessFactory(null));
        assertEquals("Type must be in immortal memory", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryFloatAccess.registerFPAccessFactory(new FloatFactory() {
                public RawMemoryName getName() {
                    return new Name();
                }
            })).getMessage());
        assertEquals("factory must be in immortal memory", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryFloatAccess.registerFPAccessFactory(new FloatFactory())).getMessage());
        RawAccessFactory second = (RawAccessFactory) immortal.newInstance(FloatFactory.class);
        assertEquals("Duplicate access class for type", assertThrows(IllegalArgumentException.class,
            () -> RawMemoryFloatAccess.registerFPAccessFactory(second)).getMessage());
    }

    @Test
    void physicalMemoryAreaRunsLogicAndHoldsItsRange() throws Throwable {
        // Three pages, so the two areas below can take the first two pages in turn.
        RawMemoryAccess probe = new RawMemoryAccess(MEM, 3 * 4096);
        long base = physicalBase(probe);
        VTPhysicalMemory area = new VTPhysicalMemory(MEM, base, 4096);
        // A range that overlaps half of the area's page, and a raw access inside that page, are
        // both refused while the area holds it.
        assertThrows(MemoryInUseException.class, () -> new VTPhysicalMemory(MEM, base + 2048, 4096));
        assertThrows(MemoryInUseException.class, () -> new RawMemoryAccess(MEM, base + 8, 8));
        VTPinnablePhysicalMemory next = new VTPinnablePhysicalMemory(MEM, base + 4096, 4096);

        MemoryArea[] inside = new MemoryArea[2];
        // The areas are entered from a realtime thread; each lambda records the memory area that
        // is current inside it.
        RealtimeThread thread = new RealtimeThread() {
            public void run() {
                area.enter(() -> inside[0] = RealtimeThread.getCurrentMemoryArea());
                next.enter(() -> inside[1] = RealtimeThread.getCurrentMemoryArea());
            }
        };
        thread.start();
        // Waits up to 10 seconds before reading what the thread recorded.
        thread.join(10000);
        assertSame(area, inside[0]);
        assertSame(next, inside[1]);

        // After a resize that the manager refuses, the area holds no range, and its finalizer
        // frees nothing of the range's next holder.
        assertThrows(SizeOutOfBoundsException.class, () -> area.internalResize(4096, Long.MAX_VALUE / 2));
        // Succeeds only because the refused resize left the base page free.
        VTPhysicalMemory taker = new VTPhysicalMemory(MEM, base, 4096);
        // The area holds no range, so finalizing it must not release the page that taker now
        // holds.
        area.finalize();
        // Shows that taker still holds the page after the finalizer ran.
        assertThrows(MemoryInUseException.class, () -> new VTPhysicalMemory(MEM, base, 4096));
    }
}
