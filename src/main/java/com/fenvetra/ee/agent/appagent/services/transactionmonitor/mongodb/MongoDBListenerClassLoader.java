/*
 * Gives the application's loader a listener class that it can load, and defines it only once. The
 * method first looks the class up by name and returns it if it is already there. Otherwise it
 * resolves the interface through the same loader and generates bytecode with ASM. It then defines
 * the bytes by calling ClassLoader.defineClass reflectively on that loader. Each generated method
 * returns the zero value of its return type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Writes the command listener class into the application's class loader: a public class of the given name that
 * implements the driver's listener interface with empty methods. The agent's interceptors are bound to those
 * methods, so the driver's calls on the listener reach them.
 */
class MongoDBListenerClassLoader {

    /**
     * Synchronized so that two threads cannot both miss the lookup and both define the class. A
     * loader refuses a second definition of the same name with a LinkageError.
     */
    synchronized Class<?> loadListenerClass(ClassLoader appLoader, String listenerClassName, String listenerInterfaceName)
            throws Exception {
        try {
            // initialize=false finds a class already defined without running its static
            // initializer.
            return Class.forName(listenerClassName, false, appLoader);
        } catch (ClassNotFoundException e) {
            // not written yet
        }
        // Resolved through the application's loader, so the generated class implements the copy of
        // the interface the driver sees.
        Class<?> listenerInterface = Class.forName(listenerInterfaceName, false, appLoader);
        byte[] bytes = writeClass(listenerClassName, listenerInterface);
        // defineClass is protected in ClassLoader, hence the reflective call with setAccessible.
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        return (Class<?>) defineClass.invoke(appLoader, listenerClassName, bytes, 0, bytes.length);
    }

    private static byte[] writeClass(String className, Class<?> listenerInterface) {
        // COMPUTE_MAXS makes ASM work out the stack and locals sizes, which is why visitMaxs(0, 0)
        // is passed below.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // ASM wants internal names with slashes. For example, a.b.Listener becomes a/b/Listener.
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className.replace('.', '/'), null,
                "java/lang/Object", new String[]{Type.getInternalName(listenerInterface)});
        // A public no-arg constructor that only calls Object's constructor, so the class can be
        // instantiated reflectively.
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();
        // getMethods covers the interface's public methods, including inherited ones. Static
        // methods are skipped because a class does not implement them.
        for (Method method : listenerInterface.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Type returnType = Type.getReturnType(method);
            MethodVisitor body = writer.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), Type.getMethodDescriptor(method), null, null);
            body.visitCode();
            // Pushes the zero value of the return type. Void pushes nothing. Objects and arrays
            // push null. boolean, byte, char, short and int fall to ICONST_0.
            switch (returnType.getSort()) {
                case Type.VOID:
                    break;
                case Type.OBJECT:
                case Type.ARRAY:
                    body.visitInsn(Opcodes.ACONST_NULL);
                    break;
                case Type.LONG:
                    body.visitInsn(Opcodes.LCONST_0);
                    break;
                case Type.FLOAT:
                    body.visitInsn(Opcodes.FCONST_0);
                    break;
                case Type.DOUBLE:
                    body.visitInsn(Opcodes.DCONST_0);
                    break;
                default:
                    body.visitInsn(Opcodes.ICONST_0);
            }
            // getOpcode maps IRETURN to the matching return for the type. For example, long size()
            // becomes LCONST_0 then LRETURN, and a void method becomes RETURN.
            body.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
            body.visitMaxs(0, 0);
            body.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }
}
