/*
 * Called back for each method the instrumentation engine changes under a hotspot binding. It logs
 * the method signature, class name, class modifiers and stripe count. It then registers the
 * signature, class name and stripe count with the HotspotSnapshotService given at construction.
 * MethodRegistry creates one listener per registry and shares it across that registry's bindings.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInstrumentationListener;

class RegisterMethodListener
    implements MethodInstrumentationListener, BciConfigurable
{
    private final HotspotSnapshotService snapshotService;
    private static final String MESSAGE;

    // XOR-decodes the text with a five-character key
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 39; break;
                case 1: key = 23; break;
                case 2: key = 43; break;
                case 3: key = 87; break;
                default: key = 120; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    public RegisterMethodListener(HotspotSnapshotService snapshotService)
    {
        this.snapshotService = snapshotService;
    }

    public void onMethodInstrumented(InterceptorBinding binding, String methodSignature, ClassDescriptor matched, int stripes)
    {
        String format = MESSAGE;
        // The message's placeholders take these four values in this order.
        InfoPointConfigurator.getLogger().info(String.format(format, new Object[] { methodSignature, matched.getName(), matched.getModifiers(), Integer.valueOf(stripes) }));
        this.snapshotService.registerMethod(methodSignature, matched.getName(), stripes);
    }
}
