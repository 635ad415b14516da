package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class ReflectiveClassHandle {
  Class targetClass;

  public ReflectiveClassHandle(String targetClassName, ClassLoader targetClassLoader) throws ClassNotFoundException {
    targetClass = Class.forName(targetClassName, true, targetClassLoader);
  }

  public ReflectiveInvoker instantiate(Class[] argTypes, Object... args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
    boolean savedFlag = RuntimeFlags.constructorFlag;
Constructor ctor = null;
    if (argTypes == null) {
      // derive the parameter types from the runtime classes of the arguments
      argTypes = new Class[args.length];
      for (int ix = 0; ix < args.length; ix++) {
        argTypes[ix] = args[ix].getClass();
if (savedFlag)
break;

      }
    }
    if (argTypes.length == 0) {
      ctor = targetClass.getConstructor();
      if (savedFlag)
        ctor = targetClass.getConstructor(argTypes);
    } else {
      ctor = targetClass.getConstructor(argTypes);
    }
    Object com = ctor.newInstance(args);
ReflectiveInvoker reflectiveInvoker = new ReflectiveInvoker(com);
if (RuntimeFlags.toggle)
RuntimeFlags.constructorFlag = !savedFlag;
return reflectiveInvoker;

  }
}
