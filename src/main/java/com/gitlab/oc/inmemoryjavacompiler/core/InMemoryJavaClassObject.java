package com.gitlab.oc.inmemoryjavacompiler.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A compiled java class held in memory, written by the compiler and read by later compilations or a class loader
 */
public final class InMemoryJavaClassObject extends SimpleJavaFileObject {

    /**
     * binary name of the class, such as a.b.C$1
     */
    private final String className;

    /**
     * class bytes of the last completed write
     */
    private volatile byte[] bytes = new byte[0];

    public InMemoryJavaClassObject(final String className, final Kind kind) {
        super(URI.create("bytes:///" + className.replace('.', '/') + kind.extension), kind);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public OutputStream openOutputStream() {
        // The bytes are replaced when the stream closes, so a recompiled class never appends to its former bytes.
        OutputStream result = new ByteArrayOutputStream() {
            @Override
            public void close() {
                // Readers see the bytes only once the stream closes, and until then they keep
                // getting the last completed write.
                bytes = toByteArray();
            }
        };
        return result;
    }

    @Override
    public InputStream openInputStream() {
        // Each write swaps in a new array rather than changing the old one, so a reader already
        // open keeps a whole class.
        InputStream result = new ByteArrayInputStream(bytes);
        return result;
    }
}
