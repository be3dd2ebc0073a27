/* Part of the stand-in for JNIWrapper's core (com.jniwrapper): the only class that calls JNA. It loads
 * libraries, looks up functions and marshals Parameters for a call. */
package com.jniwrapper;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads native libraries and calls their functions through JNA, passing integers by value and
 * other arguments through zeroed native blocks, and reading the objects that Pointer arguments
 * point to back after the call; JNIWrapper itself makes such calls through its own bundled native
 * library, not through JNA.
 */
final class JnaBridge {
    private JnaBridge() {
    }

    static Object loadLibrary(String name, List<String> paths) {
        if (name.indexOf('/') < 0) {
            for (String p : paths) {
                NativeLibrary.addSearchPath(name, p);
            }
        }
        try {
            return NativeLibrary.getInstance(name);
        } catch (UnsatisfiedLinkError e) {
            // "libcrypt" may also be known to JNA as "crypt"
            if (name.startsWith("lib") && name.length() > 3 && name.indexOf('.') < 0 && name.indexOf('/') < 0) {
                try {
                    return NativeLibrary.getInstance(name.substring(3));
                } catch (UnsatisfiedLinkError ignored) {
                    // report the first failure
                }
            }
            throw e;
        }
    }

    static Function getFunction(Object lib, String functionName) {
        return new NativeFunction(functionName, ((NativeLibrary) lib).getFunction(functionName));
    }

    /** A function of a loaded native library. */
    static final class NativeFunction extends Function {
        private final com.sun.jna.Function function;

        NativeFunction(String name, com.sun.jna.Function function) {
            super(name);
            this.function = function;
        }

        @Override
        public long invoke(Parameter returnValue, Parameter... args) {
            if (args == null) {
                args = new Parameter[0];
            }
            List<Memory> keep = new ArrayList<Memory>();
            Object[] jnaArgs = new Object[args.length];
            List<Runnable> after = new ArrayList<Runnable>();
            for (int i = 0; i < args.length; i++) {
                jnaArgs[i] = toNative(args[i], keep, after);
            }
            Class<?> retType = returnType(returnValue);
            Object ret;
            Native.setLastError(0);
            try {
                ret = function.invoke(retType, jnaArgs);
            } catch (RuntimeException e) {
                throw new FunctionExecutionException("call of " + getName() + " failed: " + e.getMessage(), e);
            }
            long lastError = Native.getLastError();
            for (Runnable r : after) {
                r.run();
            }
            fromNative(returnValue, ret, keep);
            return lastError;
        }

        private static Class<?> returnType(Parameter ret) {
            if (ret == null) {
                return void.class;
            }
            if (ret instanceof IntegerParameter) {
                return ret.getLength() > 4 ? long.class : int.class;
            }
            if (ret instanceof Bool) {
                return int.class;
            }
            return com.sun.jna.Pointer.class;
        }

        private static void fromNative(Parameter ret, Object value, List<Memory> keep) {
            if (ret == null) {
                return;
            }
            if (ret instanceof IntegerParameter) {
                ((IntegerParameter) ret).setValue(((Number) value).longValue());
            } else if (ret instanceof Bool) {
                ((Bool) ret).setValue(((Number) value).intValue() != 0);
            } else {
                com.sun.jna.Pointer p = (com.sun.jna.Pointer) value;
                if (ret instanceof Pointer.Void) {
                    ((Pointer.Void) ret).setValue(p == null ? 0 : com.sun.jna.Pointer.nativeValue(p));
                } else if (p != null) {
                    Parameter target = ret instanceof Pointer ? ((Pointer) ret).getReferencedObject() : ret;
                    if (ret instanceof Pointer) {
                        ((Pointer) ret).address = com.sun.jna.Pointer.nativeValue(p);
                    }
                    if (target != null) {
                        target.read(new JnaMem(p, keep), 0);
                    }
                }
            }
        }

        /** A Parameter as a JNA argument: integers by value, everything else through native memory. */
        private static Object toNative(Parameter p, List<Memory> keep, List<Runnable> after) {
            if (p == null) {
                return null;
            }
            if (p instanceof IntegerParameter) {
                long v = ((IntegerParameter) p).getValue();
                return p.getLength() > 4 ? (Object) v : (Object) (int) v;
            }
            if (p instanceof Bool) {
                return ((Bool) p).getValue() ? 1 : 0;
            }
            if (p instanceof Pointer.Void) {
                long a = ((Pointer.Void) p).getValue();
                return a == 0 ? null : new com.sun.jna.Pointer(a);
            }
            final Parameter target;
            final boolean writeFirst;
            if (p instanceof Pointer) {
                Pointer ptr = (Pointer) p;
                if (ptr.isNull()) {
                    return null;
                }
                target = ptr.getReferencedObject();
                writeFirst = ptr.isWrittenBeforeCall();
            } else {
                // a bare string or structure goes by address as well (char*, struct*)
                target = p;
                writeFirst = true;
            }
            final JnaMem block = new JnaMem(null, keep).allocBlock(Math.max(1, target.getLength()));
            if (writeFirst) {
                target.write(block, 0);
            }
            if (p instanceof Pointer) {
                ((Pointer) p).address = block.address();
                after.add(new Runnable() {
                    @Override
                    public void run() {
                        target.read(block, 0);
                    }
                });
            }
            return block.pointer;
        }
    }

    /** Mem over JNA memory; blocks it allocates are kept in {@code keep} for the duration of the call. */
    static final class JnaMem implements Mem {
        final com.sun.jna.Pointer pointer;
        private final List<Memory> keep;

        JnaMem(com.sun.jna.Pointer pointer, List<Memory> keep) {
            this.pointer = pointer;
            this.keep = keep;
        }

        JnaMem allocBlock(int size) {
            Memory m = new Memory(size);
            m.clear();
            keep.add(m);
            return new JnaMem(m, keep);
        }

        @Override
        public long getInt(long offset, int size) {
            switch (size) {
                case 1:
                    return pointer.getByte(offset);
                case 2:
                    return pointer.getShort(offset);
                case 4:
                    return pointer.getInt(offset);
                default:
                    return pointer.getLong(offset);
            }
        }

        @Override
        public void setInt(long offset, int size, long value) {
            switch (size) {
                case 1:
                    pointer.setByte(offset, (byte) value);
                    break;
                case 2:
                    pointer.setShort(offset, (short) value);
                    break;
                case 4:
                    pointer.setInt(offset, (int) value);
                    break;
                default:
                    pointer.setLong(offset, value);
            }
        }

        @Override
        public String getString(long offset, int charWidth, int maxBytes) {
            if (charWidth == 1) {
                if (maxBytes < 0) {
                    return pointer.getString(offset, StandardCharsets.UTF_8.name());
                }
                byte[] b = pointer.getByteArray(offset, maxBytes);
                int n = 0;
                while (n < b.length && b[n] != 0) {
                    n++;
                }
                return new String(b, 0, n, StandardCharsets.UTF_8);
            }
            StringBuilder sb = new StringBuilder();
            for (long o = offset; maxBytes < 0 || o < offset + maxBytes; o += charWidth) {
                int c = charWidth == 2 ? pointer.getChar(o) : pointer.getInt(o);
                if (c == 0) {
                    break;
                }
                sb.appendCodePoint(c);
            }
            return sb.toString();
        }

        @Override
        public void setString(long offset, String value, int charWidth, int maxBytes) {
            if (charWidth == 1) {
                byte[] b = value.getBytes(StandardCharsets.UTF_8);
                int n = Math.min(b.length, Math.max(0, maxBytes - 1));
                pointer.write(offset, b, 0, n);
                pointer.setByte(offset + n, (byte) 0);
                return;
            }
            int[] cps = value.codePoints().toArray();
            int n = Math.min(cps.length, Math.max(0, maxBytes / charWidth - 1));
            for (int i = 0; i <= n; i++) {
                int c = i < n ? cps[i] : 0;
                setInt(offset + (long) i * charWidth, charWidth, c);
            }
        }

        @Override
        public Mem at(long address) {
            return new JnaMem(new com.sun.jna.Pointer(address), keep);
        }

        @Override
        public Mem alloc(int size) {
            return allocBlock(size);
        }

        @Override
        public long address() {
            return com.sun.jna.Pointer.nativeValue(pointer);
        }
    }
}
