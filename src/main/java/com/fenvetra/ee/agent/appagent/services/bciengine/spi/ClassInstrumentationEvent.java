/*
 * Wraps an ASM ClassReader and the defining loader. Name, modifier, superclass and interface
 * queries are answered directly from the reader, with slashes turned into dots. Fields and class
 * annotations need a pass over the class file, so both are read together, lazily, on the first
 * call to either getter, and then kept.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * A class about to be loaded, read from its class file: what the class side of the rules looks at.
 * {@link #getClassName()} is the internal name (a/b/C), {@link #getName()} the Java name (a.b.C).
 */
public class ClassInstrumentationEvent implements ClassLoadContext, ClassInfo, ClassDescriptor {

    private final ClassReader reader;
    private final ClassLoader classLoader;
    private FieldInfo[] fields;
    private List<String> annotationNames;

    public ClassInstrumentationEvent(ClassReader reader, ClassLoader classLoader) {
        this.reader = reader;
        this.classLoader = classLoader;
    }

    public String getClassName() {
        return reader.getClassName();
    }

    public String getName() {
        return reader.getClassName().replace('/', '.');
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public int getModifiers() {
        return reader.getAccess();
    }

    public boolean isInterface() {
        return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    public String getSuperName() {
        // The reader gives null when the class file names no superclass, as for java.lang.Object,
        // and that null is passed through.
        String superName = reader.getSuperName();
        return superName == null ? null : superName.replace('/', '.');
    }

    public String[] getInterfaceNames() {
        String[] names = reader.getInterfaces();
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].replace('/', '.');
        }
        return names;
    }

    public FieldInfo[] getFields() {
        readMembers();
        return fields;
    }

    /** The Java names of the annotation types the class is annotated with. */
    public List<String> getAnnotationNames() {
        readMembers();
        return annotationNames;
    }

    private void readMembers() {
        // fields is set by the first pass, to an empty array when the class has none, so a
        // non-null value marks both lists as already read.
        if (fields != null) {
            return;
        }
        final List<FieldInfo> fieldList = new ArrayList<FieldInfo>();
        final List<String> annotations = new ArrayList<String>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // A descriptor such as La/b/C; becomes a.b.C, and visible and invisible
                // annotations are both kept.
                annotations.add(Type.getType(descriptor).getClassName());
                return null;
            }

            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                fieldList.add(new FieldInfo(name, descriptor));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        annotationNames = annotations;
        fields = fieldList.toArray(new FieldInfo[0]);
    }
}
