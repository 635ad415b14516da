/*
 * A concrete POJO entry-point interceptor that takes all entry-point handling from
 * BaseInterceptor. It adds only its identity: an id taken from a registry enum ordinal, a name and
 * a description, plus a priority one below the base value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public final class LocalPojoEntryPoint extends BaseInterceptor
{
    private static final String description = decode("");
    private static final int interceptorId;
    private static final String name = decode("");

    static
    {
        // The id is the ordinal of the LocalPOJOEntryPointInterceptor constant, so reordering that
        // enum changes the id this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.LocalPOJOEntryPointInterceptor.ordinal();
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public int getPriority()
    {
        // 9900 from BaseInterceptor minus one gives 9899, which keeps this interceptor ordered
        // directly next to the base value.
        return super.getPriority() - 1;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
