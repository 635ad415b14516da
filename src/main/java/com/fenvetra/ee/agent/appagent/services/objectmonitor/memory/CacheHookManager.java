/*
 * Resolves configured cache get and set methods against real classes and turns them into
 * instrumentation bindings. trackObject runs once per class, guarded by instanceCache, and passes
 * a CustomCacheConfiguration to applyConfiguration. That method walks the class hierarchy and
 * writes the matching class name into each POJOMethodDefinition, or null when nothing matches.
 * registerCacheMethods and unregisterCacheMethods later read those class names for a set of entry
 * ids, build get and set bindings plus class matchers, add them to or remove them from the binding
 * registry, and retransform the named classes.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitoredObjectConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheHookManager {
    /**
     * The logger name is computed at class load by passing a literal through unmask and then
     * decode.
     */
    private static final Logger logger = Logger.getLogger(decode(unmask("")));
    /**
     * Supplies the binding registry and class retransformation used by trackObject and by the
     * register and unregister methods.
     */
    private final InstrumentationContext bciService;
	/**
	 * The memory monitor is captured once at construction and used by register and unregister to
	 * map entry ids to sample ids, while trackObject fetches the monitor again on each call.
	 */
	private MemoryConfigApplier objectIds;
    /**
     * Classes already handled by trackObject; the value stored is always marker, so only the keys
     * matter, and clear() empties it so every class is processed again.
     */
    private ConcurrentMap<Class, Object> instanceCache;
    private static Object marker = new Object();
    /**
     * Built at class load; resolveMethods compares parameter type names against entries 0 to 6 and
     * 8, and the remaining entries prefix log messages.
     */
    private static final String[] strings = {decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))};

    /**
     * Registers one instance each of MemoryGetInterceptor and MemorySetInterceptor, the
     * interceptor classes that the bindings built in registerCacheMethods point to.
     */
    public CacheHookManager(InstrumentationContext bciService){
        this.instanceCache = new ConcurrentHashMap<Class, Object>(1);
        this.bciService = bciService;
        this.objectIds = ObjectMonitorService.getMemoryMonitor();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryGetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemorySetInterceptor());
    }

    /**
     * Applies the cache configuration to the instance's class the first time the class is seen,
     * taken from its monitored object if it has one, else from the interceptor bindings at the given index.
     * @param instance
     * @param interceptor
     */
    public void trackObject(final Object instance, final int interceptor){
        // markIfNew returns true when the class was already recorded, so only the first call for a
        // class goes on; a null instance fails here with a NullPointerException.
        if (this.markIfNew(instance.getClass())){
            return;
        }
        // Three-step lookup: instance to entry id, entry id to sample id, sample id to monitored
        // object config; a null at any step leaves monitoredObject null.
        Long objectIdKey = ObjectMonitorService.getMemoryMonitor().getEntryId(instance);
        Long objectId = null!=objectIdKey ? ObjectMonitorService.getMemoryMonitor().getSampleId(objectIdKey) : null;
        MonitoredObjectConfig monitoredObject = null!=objectId ? ObjectConfigRegistry.getObject(objectId.longValue()) : null;
        // A monitored object's own configuration takes precedence, and the interceptor bindings
        // are then not consulted.
        if (null!=monitoredObject){
            CustomCacheConfiguration config = monitoredObject.getCustomCacheConfiguration();
            this.applyConfiguration(config, instance.getClass());
            return;
        }    
        // Fallback: the int argument selects an interceptor in the binding registry, and every
        // CacheInterceptor among its bindings has its configuration applied to the same class, so
        // several configurations can be resolved against one class.
        InterceptorBinding[] interceptorBindings = bciService.getBindingRegistry().getInterceptor(interceptor).getBindings();
        for (InterceptorBinding interceptorBinding: interceptorBindings){
            BciConfigurable interceptorInstance = interceptorBinding.getConfigurable();
            if (interceptorInstance instanceof CacheInterceptor){
                CacheInterceptor cacheInterceptor = (CacheInterceptor) interceptorInstance;
                CustomCacheConfiguration config = cacheInterceptor.getCacheConfiguration();
                this.applyConfiguration(config, instance.getClass());
            }
        }

    }

    /**
     * Resolves get definitions first, then set definitions; results are written into the
     * definitions themselves, so config is changed in place and later read by
     * registerCacheMethods.
     */
    public void applyConfiguration(CustomCacheConfiguration config, Class clazz){
        POJOMethodDefinition[] getDefs = config.getGetFromCacheMethods();
	   	POJOMethodDefinition[] setDefs = config.getSetToCacheMethods();
	   	resolveMethods(clazz, getDefs);
	   	resolveMethods(clazz, setDefs);
    }

    /**
     * For each definition, maps the parameter type names to Class objects, then searches from
     * clazz upward for a public method with that name and those types, recording the class where
     * it was found, or null.
     */
    private void resolveMethods(Class clazz, POJOMethodDefinition[] definitions){
        for (POJOMethodDefinition def : definitions){
	    	//does this class support the method defined in the config
	    	String[] paramNames = def.getMethodParameterTypes();
	    	// With no parameter names the array stays empty, so only a no-argument method can
	    	// match.
	    	Class[] paramTypes = new Class[0];
	    	if (null!=paramNames) {
	    		paramTypes = new Class[paramNames.length];
	    		int idx = 0;
	    		for (String paramName: paramNames){
	    			try {
	    				// Eight primitive type names map to their TYPE constants; any other name
	    				// is loaded as a class.
	    				if (paramName.equals(strings[1])) {
	    					paramTypes[idx++] = Integer.TYPE;
	    					continue;
	    				} 
	    				if (paramName.equals(strings[3])) {
	    					paramTypes[idx++] = Double.TYPE;
	    					continue;
	    				} 
	    				if (paramName.equals(strings[8])) {
	    					paramTypes[idx++] = Float.TYPE;
	    					continue;
	    				} 
	    				if (paramName.equals(strings[2])) {
	    					paramTypes[idx++] = Boolean.TYPE;
	    					continue;
	    				} 
	    				if (paramName.equals(strings[0])) {
	    					paramTypes[idx++] = Short.TYPE;
	    					continue;
	    				}
	    				if (paramName.equals(strings[4])) {
	    					paramTypes[idx++] = Long.TYPE;
	    					continue;
	    				} 
	    				if (paramName.equals(strings[5])) {
	    					paramTypes[idx++] = Character.TYPE;
	    					continue;
	    				}
	    				if (paramName.equals(strings[6])) {
	    					paramTypes[idx++] = Byte.TYPE;
	    					continue;
	    				}
	    				// Reference types load through the target class's own loader so that
	    				// application classes resolve; a null loader means the bootstrap loader,
	    				// and Class.forName below is used instead.
	    				ClassLoader loader = clazz.getClassLoader();
	    				if (null!=loader) {
	    					paramTypes[idx++] = loader.loadClass(paramName);
	    					continue;
	    				} 
	    				paramTypes[idx++] = Class.forName(paramName);

	    			} catch (ClassNotFoundException cnfe) {
	    				logger.warn(strings[7]+cnfe);
	    			}
	    		}
	    	}
    	 	Method method = null;
    	 	Class current = clazz;
    	 	// Class.getMethod also reports inherited public methods, so the first successful
    	 	// lookup ends the walk and its class name is stored; a miss moves to the superclass
    	 	// until the null superclass of Object ends the loop.
    	 	while (null!=current) {
    			try {
    				 method = current.getMethod(def.getMethodName(), paramTypes);
    				 //we found settings we can process, write the class to the config, we'll use it to map to ObjectConfig at runtime
    				 def.setClassName(current.getName());
    				 break;
    			} catch (NoSuchMethodException nme) {

    			}
    			//method defined in the super class?
    			current = current.getSuperclass();
    	 	}
		 	// A null class name marks the definition as unresolved, and registerCacheMethods and
		 	// unregisterCacheMethods skip it.
		 	if (null == method) {
		    	//the method is not found
		    	logger.warn(strings[9]+def.getMethodName());
		    	//clean the config
		    	def.setClassName(null);
		    	
		    }
	    }
    }

    /**
     * Returns false only to the caller whose putIfAbsent stored the marker; the earlier get avoids
     * a write for known classes. Example: two threads seeing class A first both pass the get
     * check, one insert wins and returns false, and the other gets marker back and returns true.
     */
    private boolean markIfNew(Class type){
		    if (null==instanceCache.get(type)){
		        return (instanceCache.putIfAbsent(type,marker)!=null);
		    }
		    return true;
    }

    public void clear(){
        instanceCache.clear();
    }

    /**
     * For each id that has a sample id and a monitored config, adds one exact class-and-method get
     * binding per resolved getter and one set binding per resolved setter, plus an exact class
     * matcher. Bindings are added, the classes are retransformed, then the matchers are added. Any
     * exception is logged with the class list and not rethrown. Example: two ids that each have
     * one resolved getter on class C put C into classes twice.
     */
    public void registerCacheMethods(Set<Long> ids){
    	List<String> classes = new ArrayList<String>();
    	Set<InterceptorBinding> bindings = new HashSet<InterceptorBinding>();
    	Set<ClassMatcher3> classMatchers = new HashSet<ClassMatcher3>();
    	for (Long id: ids){
    		Long objectId = this.objectIds.getSampleId(id);
    		if (null==objectId) {
    			continue;
    		}
    		MonitoredObjectConfig object = ObjectConfigRegistry.getObject(objectId.longValue());
    		if (null==object){
    			continue;
    		}
    		CustomCacheConfiguration config = object.getCustomCacheConfiguration();
    		POJOMethodDefinition[] getters = config.getGetFromCacheMethods();
    		for (POJOMethodDefinition def: getters){
    			String className = def.getClassName();
    			if (null==className) {
    				continue;
    			}
    			classes.add(className);
    			MethodMatcher2 methodMatcher = new MethodMatcher2(className,new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
				InterceptorBinding getInterceptorBinding = new InterceptorBinding(methodMatcher, MemoryGetInterceptor.class);
				getInterceptorBinding.enable();
				bindings.add(getInterceptorBinding);
    			classMatchers.add(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS,className)));
    		}
    		POJOMethodDefinition[] setters = config.getSetToCacheMethods();
    		for (POJOMethodDefinition def: setters){
    			String className = def.getClassName();
    			if (null==className) {
    				continue;
    			}
    			classes.add(className);
    			MethodMatcher2 methodMatcher = new MethodMatcher2(className,new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
				InterceptorBinding setInterceptorBinding = new InterceptorBinding(methodMatcher, MemorySetInterceptor.class);
				setInterceptorBinding.enable();
				bindings.add(setInterceptorBinding);
    			classMatchers.add(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, className)));
    		}
    	}
    	try {
    		bciService.getBindingRegistry().addInterceptorBindings(bindings);
    		bciService.retransformClasses(classes.toArray(new String[classes.size()]));
    		bciService.getBindingRegistry().addClassMatchers(classMatchers);
    		if (logger.isDebugEnabled()) {
    			logger.debug(strings[12]);
    			logger.debug(strings[10]+classes+"");
    		}
    	} catch (Exception e) {
    		logger.warn(strings[11]+classes+"", e);
    	}
    }
    /**
     * Builds the same bindings and matchers as registerCacheMethods for the given ids, then
     * removes the class matchers, removes the bindings and retransforms the classes, in that
     * order; failures are logged and not rethrown.
     */
    public void unregisterCacheMethods(Set<Long> ids){
    	List<String> classes = new ArrayList<String>();
    	Set<InterceptorBinding> bindings = new HashSet<InterceptorBinding>();
    	Set<ClassMatcher3> classMatchers = new HashSet<ClassMatcher3>();
    	for (Long id: ids){
    		Long objectId = this.objectIds.getSampleId(id);
    		if (null==objectId) {
    			continue;
    		}
    		MonitoredObjectConfig object = ObjectConfigRegistry.getObject(objectId.longValue());
    		if (null==object){
    			continue;
    		}
    		CustomCacheConfiguration config = object.getCustomCacheConfiguration();
    		POJOMethodDefinition[] getters = config.getGetFromCacheMethods();
    		for (POJOMethodDefinition def: getters){
    			String className = def.getClassName();
    			if (null==className) {
    				continue;
    			}
    			classes.add(className);
    			MethodMatcher2 methodMatcher = new MethodMatcher2(className,new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
				InterceptorBinding getInterceptorBinding = new InterceptorBinding(methodMatcher, MemoryGetInterceptor.class);
				getInterceptorBinding.enable();
				bindings.add(getInterceptorBinding);
    			classMatchers.add(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS,className)));
    		}
    		POJOMethodDefinition[] setters = config.getSetToCacheMethods();
    		for (POJOMethodDefinition def: setters){
    			String className = def.getClassName();
    			if (null==className) {
    				continue;
    			}
    			classes.add(className);
    			MethodMatcher2 methodMatcher = new MethodMatcher2(className,new StringMatch(StringMatchType.EQUALS, def.getMethodName()));
				InterceptorBinding setInterceptorBinding = new InterceptorBinding(methodMatcher, MemorySetInterceptor.class);
				setInterceptorBinding.enable();
				bindings.add(setInterceptorBinding);
    			classMatchers.add(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, className)));
    		}
    	}
    	try {
    		bciService.getBindingRegistry().removeClassMatchers(classMatchers);
    		bciService.getBindingRegistry().removeInterceptorBindings(bindings);
    		bciService.retransformClasses(classes.toArray(new String[classes.size()]));
    		if (logger.isDebugEnabled()) {
    			logger.debug(strings[13]);
    			logger.debug(strings[10]+classes+"");
    		}
    	} catch (Exception e) {
    		logger.warn(strings[11]+classes+"", e);
    	}
    	
    }

    /**
     * A one-character string has that character XORed with a fixed constant; longer strings pass
     * through unchanged before decode.
     */
    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x23;
        }
        return cs;
    }

    /**
     * XORs each char with one of five keys chosen by index modulo 5 and returns the interned
     * result; for example, index 7 uses the key for 7 % 5 = 2, which is 14, and empty input gives
     * an empty string.
     */
    private static String decode(char[] cs) {
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            char c = cs[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 35;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }
    
}
