/*
 * Holds, per class, the set of method names chosen for hotspot instrumentation, plus an exit flag
 * given to every binding. InfoPointConfigurator edits the sets through a, b and c. bind then turns
 * each class into one HotspotMethodBinding, and all of those bindings share a single
 * RegisterMethodListener. bindCollector reports the same methods to a SnapshotCollector, split by
 * exit status.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class MethodRegistry
{
    private final RegisterMethodListener listener;
    private final ConcurrentKeyedMap<String, Set<String>> methodsByClass = new ConcurrentKeyedMap();
    private final boolean exit;

    MethodRegistry(boolean exit, HotspotSnapshotService snapshotService) 
    {
        this.exit = exit;
        this.listener = new RegisterMethodListener(snapshotService);
    }

    boolean a(String className, String methodName) 
    {
        return containsEntry(this.methodsByClass, className, methodName);
    }

    /**
     * Returns true only when the name was not yet present for that class. If two threads create a
     * set at once, putIfAbsent keeps the first one.
     */
    boolean b(String className, String methodName) 
    {
        return addEntry(this.methodsByClass, className, methodName);
    }

    /**
     * Returns false for an unknown class or for a name that is not present.
     */
    boolean c(String className, String methodName) 
    {
        return removeEntry(this.methodsByClass, className, methodName);
    }

    void logEntries(String message) 
    {
        InfoPointConfigurator.getLogger().info(message);
        for (String className : this.methodsByClass.keySet()) 
        {
            InfoPointConfigurator.getLogger().info(className + " " + this.methodsByClass.get(className));
        }
    }

    /**
     * Class sets are never removed from this map, so a class whose last method was removed keeps
     * an empty set, which this loop skips.
     */
    void bind(InstrumentationSession session) 
    {
        for (String className : this.methodsByClass.keySet()) 
        {
            Set methods = (Set)this.methodsByClass.get(className);
            if (methods.size() > 0) 
                session.addBinding(new HotspotMethodBinding(className, methods, this.exit, this.listener));
        }
    }

    void bindCollector(SnapshotCollector collector) 
    {
        for (String className : this.methodsByClass.keySet()) 
        {
            Set methods = (Set)this.methodsByClass.get(className);
            // Each class is scanned twice, once per exit value, so each method goes to whichever
            // rule HotspotDirectory reports for it.
            registerMatches(false, className, methods, collector);
            registerMatches(true, className, methods, collector);
        }
    }

    private void registerMatches(boolean exitRule, String className, Set<String> methodNames, SnapshotCollector collector) 
    {
        List methods = new ArrayList(methodNames.size());
        for (String name : methodNames) 
        {
            // The registry's own exit flag is passed along with the class and method names.
            if (HotspotDirectory.isHotspotMethodExit(className, name, this.exit) == exitRule) 
            {
                methods.add(name);
            }
        }
        if (methods.size() > 0) 
        {
            collector.recordMethods(className, (String[])methods.toArray(new String[methods.size()]), exitRule);
        }
    }

    private boolean containsEntry(ConcurrentKeyedMap<String, Set<String>> map, String className, String methodName) 
    {
        Set set = (Set)map.get(className);
        return (set != null) && (set.contains(methodName));
    }

    private boolean addEntry(ConcurrentKeyedMap<String, Set<String>> map, String className, String methodName) 
    {
        Set set = (Set)map.get(className);
        if (set == null)
        {
            Set created = CollectionUtils.newSet(new String[0]);
            set = (Set)map.putIfAbsent(className, created);
            if (set == null)
            {
                set = created;
            }
        }
        return set.add(methodName);
    }

    private boolean removeEntry(ConcurrentKeyedMap<String, Set<String>> map, String className, String methodName) 
    {
        // containsKey is checked first because get returns null for an unknown class.
        return (map.containsKey(className)) && (((Set)map.get(className)).remove(methodName));
    }
}
