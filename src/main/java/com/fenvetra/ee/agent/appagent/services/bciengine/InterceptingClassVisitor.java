/*
 * ASM class visitor placed in a visitor chain. For each method with a body other than bridges,
 * synthetic methods and the static initializer, it computes the interceptor ids from its bindings
 * and, when there are any, wraps the method visitor in an AdviceAdapter that emits calls to the
 * static begin and end hooks of the boot-side registry class. Each begin call's result is kept in
 * a local of its own and handed back to the matching end call, so an interceptor can carry state
 * through one invocation. isChanged reports whether any method was wrapped.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rewrites the methods that the given bindings match: on entry each bound interceptor is called
 * with the arguments, on a normal exit with the return value, on an exit by exception with the
 * exception, which is then thrown on. Interceptors of higher priority are called first on entry
 * and last on exit.
 */
class InterceptingClassVisitor extends ClassVisitor {

    /**
     * Named by internal-name string; the generated code calls its static methods, so the class
     * must resolve from the loader of each instrumented class.
     */
    private static final Type BOOT = Type.getObjectType("com/fenvetra/ee/agent/appagent/entrypoint/bciengine/FastInterceptorClassRegistryBoot");
    /**
     * Entry hook arguments: id, receiver or null, class name, method name, argument array; it
     * returns the state object for that call.
     */
    private static final Method BEGIN = Method.getMethod("Object onMethodBegin(int, Object, String, String, Object[])");
    /**
     * Exit hook arguments: id, state from the entry hook, receiver, class, method, arguments,
     * thrown exception, return value; at most one of the last two is non-null.
     */
    private static final Method END = Method.getMethod("void onMethodEnd(int, Object, Object, String, String, Object[], Throwable, Object)");
    private static final Type OBJECT = Type.getType(Object.class);
    private static final Type OBJECT_ARRAY = Type.getType(Object[].class);
    private static final Type THROWABLE = Type.getType(Throwable.class);

    private final String className;
    private final List<InterceptorBinding> bindings;
    /**
     * Set as soon as any method is wrapped and never cleared.
     */
    private boolean changed;

    InterceptingClassVisitor(ClassVisitor next, String className, List<InterceptorBinding> bindings) {
        super(Opcodes.ASM9, next);
        this.className = className;
        this.bindings = bindings;
    }

    boolean isChanged() {
        return changed;
    }

    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // The next visitor always receives the method; wrapping only changes what code flows into
        // it.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Abstract and native methods have no body to wrap. Constructors are wrapped, and for them
        // AdviceAdapter fires onMethodEnter only after the super or this call, so the receiver is
        // initialized when loaded.
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC)) != 0
                || "<clinit>".equals(name)) {
            return mv;
        }
        // No ids leaves the method's code untouched.
        int[] ids = interceptorIds(name, descriptor);
        if (ids.length == 0) {
            return mv;
        }
        changed = true;
        return new InterceptingMethodVisitor(mv, access, name, descriptor, ids);
    }

    /**
     * The ids of the interceptors bound to this method, an exclusive binding keeping out the others; an
     * interceptor broken off the method is left out.
     */
    private int[] interceptorIds(String name, String descriptor) {
        // Any matching exclusive binding switches exclusive mode on for the whole method.
        List<InterceptorBinding> matching = new ArrayList<InterceptorBinding>();
        boolean exclusive = false;
        for (InterceptorBinding binding : bindings) {
            if (binding.getMatcher().matches(name, descriptor)) {
                matching.add(binding);
                exclusive |= binding.isExclusive();
            }
        }
        List<InterceptorBinding> applied = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding binding : matching) {
            // In exclusive mode only exclusive bindings remain: matches A (plain), B (exclusive),
            // C (exclusive) apply B and C.
            if (!exclusive || binding.isExclusive()) {
                applied.add(binding);
            }
        }
        List<int[]> idsByPriority = new ArrayList<int[]>();
        for (InterceptorBinding binding : applied) {
            // Resolving may create and bind the interceptor, after which the binding holds an
            // instance; a BciEngineException thrown here leaves visitMethod.
            int id = InterceptorRegistry.resolveInterceptor(binding);
            // Suppression is asked per class name and method name, so an interceptor can stay off
            // single methods that its binding matches.
            if (binding.getInterceptor().isSuppressed(className, name)) {
                continue;
            }
            // Two bindings sharing one id give a single call; the priority of the first binding
            // with that id is kept.
            boolean seen = false;
            for (int[] entry : idsByPriority) {
                seen |= entry[0] == id;
            }
            if (!seen) {
                idsByPriority.add(new int[]{id, priority(binding.getInterceptor())});
            }
        }
        // Highest priority first; Collections.sort is stable, so priorities A=0, B=5, C=5 in that
        // order give ids B, C, A.
        Collections.sort(idsByPriority, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                return b[1] - a[1];
            }
        });
        int[] ids = new int[idsByPriority.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = idsByPriority.get(i)[0];
        }
        return ids;
    }

    private static int priority(AMethodInterceptor interceptor) {
        // Interceptors that do not extend AbstractInterceptor get priority 0.
        return interceptor instanceof AbstractInterceptor ? ((AbstractInterceptor) interceptor).getPriority() : 0;
    }

    private final class InterceptingMethodVisitor extends AdviceAdapter {
        private final String methodName;
        private final int[] ids;
        /**
         * One local per interceptor, holding what its entry hook returned; stateLocals[i] pairs
         * with ids[i].
         */
        private final int[] stateLocals;
        /**
         * The protected range starts after all entry calls, so an exception thrown by an entry
         * hook is not caught here and runs no exit hooks.
         */
        private final Label tryStart = new Label();
        private final Label handler = new Label();
        private int argsLocal;
        /**
         * Exits reached before onMethodEnter, as in a constructor before its super call, emit
         * nothing because the locals do not exist yet.
         */
        private boolean entered;

        InterceptingMethodVisitor(MethodVisitor mv, int access, String name, String descriptor, int[] ids) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
            this.methodName = name;
            this.ids = ids;
            this.stateLocals = new int[ids.length];
        }

        protected void onMethodEnter() {
            // The arguments are boxed into one array once and shared by all hooks, so changes an
            // interceptor makes to its elements are seen by later hooks but not by the method's
            // own parameters.
            loadArgArray();
            argsLocal = newLocal(OBJECT_ARRAY);
            storeLocal(argsLocal);
            for (int i = 0; i < ids.length; i++) {
                stateLocals[i] = newLocal(OBJECT);
                push(ids[i]);
                // Static methods pass null as the receiver.
                loadThisOrNull();
                push(className);
                push(methodName);
                loadLocal(argsLocal);
                invokeStatic(BOOT, BEGIN);
                storeLocal(stateLocals[i]);
            }
            visitLabel(tryStart);
            entered = true;
        }

        protected void onMethodExit(int opcode) {
            // ATHROW exits are left to the catch-all handler added in visitMaxs, so an explicit
            // throw runs the exit hooks once, not twice.
            if (opcode == ATHROW || !entered) {
                return;
            }
            Type returnType = Type.getReturnType(methodDesc);
            // A void return reports null. Otherwise the value on the stack is copied (dup2 for
            // long and double, which take two slots) and the copy is boxed, leaving the original
            // for the return; returning long 5 reports a Long of 5.
            if (opcode == RETURN) {
                visitInsn(ACONST_NULL);
            } else if (returnType.getSize() == 2) {
                dup2();
                box(returnType);
            } else {
                dup();
                box(returnType);
            }
            // A fresh local for each return site.
            int returnLocal = newLocal(OBJECT);
            storeLocal(returnLocal);
            callEnd(null, returnLocal);
        }

        public void visitMaxs(int maxStack, int maxLocals) {
            // The range ends after all code, so it also covers the exit calls emitted at each
            // return; an exception thrown by an exit hook there reaches this handler, and the exit
            // hooks run again with that exception.
            if (entered) {
                Label tryEnd = new Label();
                visitLabel(tryEnd);
                // Visited after the body, this catch-all comes after the method's own handlers in
                // the exception table, so those still get the first chance at an exception.
                visitTryCatchBlock(tryStart, tryEnd, handler, THROWABLE.getInternalName());
                visitLabel(handler);
                int thrownLocal = newLocal(THROWABLE);
                storeLocal(thrownLocal);
                // Every interceptor sees the exception with a null return value, then the same
                // exception is rethrown unchanged.
                callEnd(thrownLocal, -1);
                loadLocal(thrownLocal);
                visitInsn(ATHROW);
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        private void callEnd(Integer thrownLocal, int returnLocal) {
            // Reverse order nests the calls: the interceptor whose entry hook ran first ends last.
            for (int i = ids.length - 1; i >= 0; i--) {
                push(ids[i]);
                loadLocal(stateLocals[i]);
                loadThisOrNull();
                push(className);
                push(methodName);
                loadLocal(argsLocal);
                if (thrownLocal != null) {
                    loadLocal(thrownLocal);
                } else {
                    visitInsn(ACONST_NULL);
                }
                // A returnLocal of -1 marks the exception path, and a null thrownLocal marks a
                // normal exit.
                if (returnLocal >= 0) {
                    loadLocal(returnLocal);
                } else {
                    visitInsn(ACONST_NULL);
                }
                invokeStatic(BOOT, END);
            }
        }

        private void loadThisOrNull() {
            if ((methodAccess & ACC_STATIC) != 0) {
                visitInsn(ACONST_NULL);
            } else {
                loadThis();
            }
        }
    }
}
