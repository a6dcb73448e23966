package com.gitlab.oc.inmemoryjavacompiler.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

/**
 * An in memory implementation of javax.tools.JavaFileManager based on java compiler API
 * It compiles only in memory :
 * * all java source files are in memory : it reads from String and not from file
 * * all compiled classes are in memory : it writes compiled class into memory and not into file
 */
public final class InMemoryJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

    /**
     * in memory file system to get compiled java classes
     */
    private static final InMemoryJavaFileSystem inMemoryJavaFileSystem = InMemoryJavaFileSystem.getInstance();

    /**
     * constructor with delegate Java manager
     * @param standardJavaFileManager standard Java manager used for Location.PLATFORM_CLASS_PATH (rt.jar)
     */
    public InMemoryJavaFileManager(final StandardJavaFileManager standardJavaFileManager) {
        super(standardJavaFileManager);
    }

    @Override
    public JavaFileObject getJavaFileForOutput(final Location location, final String className, final JavaFileObject.Kind kind, final FileObject sibling)
            throws IOException {

        JavaFileObject result;
        // Only class files bound for CLASS_OUTPUT are kept in memory; every other kind or
        // location, such as generated sources, goes to the standard manager.
        if (JavaFileObject.Kind.CLASS.equals(kind) && StandardLocation.CLASS_OUTPUT.equals(location)) {
            // return InMemoryJavaClassObject
            if (inMemoryJavaFileSystem.containsInMemoryJavaClass(className)) {
                // Asking again for a class name already present returns the same object, so
                // recompiling a class overwrites its bytes rather than adding a second entry.
                result = inMemoryJavaFileSystem.getInMemoryJavaClass(className);
            } else {
                // The new object is registered before the compiler writes into it, so its bytes
                // become visible in the shared file system once writing ends.
                result = new InMemoryJavaClassObject(className, kind);
                inMemoryJavaFileSystem.putInMemoryJavaClass((InMemoryJavaClassObject) result);
            }
        } else {
            result = super.getJavaFileForOutput(location, className, kind, sibling);
        }
        return result;
    }

    @Override
    public Iterable<JavaFileObject> list(final Location location, final String packageName, final Set<JavaFileObject.Kind> kinds, final boolean recurse) throws IOException {

        List<JavaFileObject> returnedJavaFileObjects = new ArrayList<>();
        // standard java PLATFORM_CLASS_PATH
        if (!(StandardLocation.CLASS_PATH.equals(location) ||
                StandardLocation.CLASS_OUTPUT.equals(location) ||
                StandardLocation.SOURCE_PATH.equals(location))) {
            // CLASS_PATH, CLASS_OUTPUT and SOURCE_PATH are served only from memory and never from
            // disk; other locations, such as the platform classes, come from the delegate.
            Iterable<JavaFileObject> superList = super.list(location, packageName, kinds, recurse);
            if (superList != null) {
                superList.forEach(returnedJavaFileObjects::add);
            }
        }
        if ((StandardLocation.CLASS_OUTPUT.equals(location) || StandardLocation.CLASS_PATH.equals(location)) &&
                kinds.contains(JavaFileObject.Kind.CLASS)) {
            // Compiled in-memory classes are listed for both CLASS_OUTPUT and CLASS_PATH, which
            // lets one compilation resolve classes produced by an earlier one.
            inMemoryJavaFileSystem.listInMemoryJavaClasses(returnedJavaFileObjects, packageName, recurse);
        } else {
            if (StandardLocation.SOURCE_PATH.equals(location) &&
                    kinds.contains(JavaFileObject.Kind.SOURCE)) {
                inMemoryJavaFileSystem.listInMemoryJavaFiles(returnedJavaFileObjects, packageName, recurse);
            }
        }

        return returnedJavaFileObjects;
    }

    @Override
    public String inferBinaryName(final Location location, final JavaFileObject javaFileObject) {
        String result;
        // In-memory objects supply their class name directly, because the delegate derives binary
        // names only for the file objects it created.
        if (javaFileObject instanceof InMemoryJavaFileObject) {
            result = ((InMemoryJavaFileObject) javaFileObject).getClassName();
        } else {
            if (javaFileObject instanceof InMemoryJavaClassObject) {
                result = ((InMemoryJavaClassObject) javaFileObject).getClassName();
            } else {
                result = super.inferBinaryName(location, javaFileObject);
            }
        }
        return result;
    }
}
