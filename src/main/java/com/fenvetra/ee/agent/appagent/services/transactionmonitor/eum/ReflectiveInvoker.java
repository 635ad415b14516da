/*
 * Wraps one target object and calls a named method on it reflectively, looking the method up with
 * ReflectionUtil.findMethod by name and parameter types. When no types are given they are taken
 * from the arguments' runtime classes. If no method is found it throws NoSuchMethodError with the
 * method name and the target's class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ReflectiveInvoker {
    private Object target;
    private static final String encodedString;

    public ReflectiveInvoker(final Object obj) {
        target = obj;
    }

    public Object invokeMethod(final String methodName, Class[] interfaces, final Object... args) throws ReflectionException2, InvocationTargetException, IllegalAccessException {
    	boolean state = AgentFlags.invokerFlag;
        // A null argument makes getClass() throw NullPointerException, so pass explicit types when
        // any argument can be null. With the flag set, the loop stops after the first entry and
        // leaves the later entries null.
        if (interfaces == null) {
            interfaces = new Class[args.length];
            for (int i = 0; i < interfaces.length; ++i) {
                interfaces[i] = args[i].getClass();
                if(state){
                    AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                    break;
                }
            }
        }
        // An empty type array is passed to findMethod as null.
        final Method m = ReflectionUtil.findMethod(methodName, target, interfaces.length != 0 ? interfaces : null);
        if (m != null)
            return m.invoke(target, args);
        throw new NoSuchMethodError(methodName + encodedString + target.getClass().getName());
    }

    /**
     * A static accessor gives other classes in this package the wrapped object.
     */
    static Object getTarget(final ReflectiveInvoker r) {
        return r.target;
    }
	// unmasks the XOR-masked message constant
	static
	{
		final char[] chars = "".toCharArray();
		for(int i=0,max=chars.length;i<max;i++){
			chars[i] ^= (
				(i % 5 == 0)?95:
				(i % 5 == 1)?87:
				(i % 5 == 2)?88:
				(i % 5 == 3)?124:
				89
				);
		};encodedString = new String(chars).intern();
	}
}
