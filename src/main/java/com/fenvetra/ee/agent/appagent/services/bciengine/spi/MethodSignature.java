/*
 * Holds the names, an optional return type and the parameter type names as lists, built up by the
 * constructors and the add methods. matches compares them with a JVM method descriptor decoded by
 * ASM's Type, unless an exact descriptor has been set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A method by name (or one of its alternative names), return type (null for any) and parameter
 * types as Java type names (int, java.lang.String, byte[]); or by JVM descriptor once one is set.
 */
public class MethodSignature implements MethodSelector {

    /**
     * The first entry is the constructor's name and addAlternative appends more; the order of
     * entries matters to equals.
     */
    private final List<String> names = new ArrayList<String>(1);
    private final String returnType;
    private final List<String> parameterTypes = new ArrayList<String>();
    /**
     * Null until setDescriptor is called; once set, it replaces the return-type and parameter-type
     * checks.
     */
    private String descriptor;

    public MethodSignature(String name, String returnType) {
        this.names.add(name);
        this.returnType = returnType;
    }

    public MethodSignature(String name, String[] parameterTypes) {
        this(name, null, parameterTypes);
    }

    public MethodSignature(String name, String returnType, String[] parameterTypes) {
        this(name, returnType);
        this.parameterTypes.addAll(Arrays.asList(parameterTypes));
    }

    /**
     * Copies each list's elements into this object's own lists, so the two signatures can gain
     * names or parameters independently.
     */
    protected MethodSignature(MethodSignature other) {
        this.names.addAll(other.names);
        this.returnType = other.returnType;
        this.parameterTypes.addAll(other.parameterTypes);
        this.descriptor = other.descriptor;
    }

    public void addParameterType(String type) {
        parameterTypes.add(type);
    }

    public void addParameter(String type) {
        addParameterType(type);
    }

    public void addArgument(String type) {
        addParameterType(type);
    }

    public void addAlternative(String name) {
        names.add(name);
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public void setSignature(String descriptor) {
        setDescriptor(descriptor);
    }

    /**
     * Take names [read], parameter types [int, java.lang.String] and no return type. The
     * descriptor (ILjava/lang/String;)[B passes: ASM decodes its arguments to int and
     * java.lang.String, and the return type byte[] is not checked. (I)V fails on the count, 1
     * against 2.
     */
    public boolean matches(String methodName, String methodDescriptor) {
        if (!names.contains(methodName)) {
            return false;
        }
        if (descriptor != null) {
            return descriptor.equals(methodDescriptor);
        }
        if (returnType != null && !returnType.equals(Type.getReturnType(methodDescriptor).getClassName())) {
            return false;
        }
        Type[] args = Type.getArgumentTypes(methodDescriptor);
        if (args.length != parameterTypes.size()) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (!args[i].getClassName().equals(parameterTypes.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature other = (MethodSignature) o;
        return names.equals(other.names) && parameterTypes.equals(other.parameterTypes)
                && (returnType == null ? other.returnType == null : returnType.equals(other.returnType))
                && (descriptor == null ? other.descriptor == null : descriptor.equals(other.descriptor));
    }

    /**
     * Leaves out the return type and the descriptor, which equals also compares; equal signatures
     * still share names and parameter types, so their hashes agree.
     */
    public int hashCode() {
        return names.hashCode() * 31 + parameterTypes.hashCode();
    }

    public String toString() {
        return names + "(" + parameterTypes + ")" + (returnType == null ? "" : returnType);
    }
}
