/*
 * ServiceLookup that answers every query with whatever ServiceFactory.getInstance returns, and
 * reports a name fixed once at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

class ServiceProvider implements ServiceLookup {
    private static final String name;

    private ServiceProvider() {
    }

    @Override
    public AbstractService getService(ServiceQuery serviceQuery) {
        // The query is never read, so every query, including null, gets the same result.
        return ServiceFactory.getInstance();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The token is not read; it only selects this constructor.
     */
    ServiceProvider(ConstructorToken constructorToken) {
        this();
    }

    // XOR-decodes the obfuscated service name
    static {
        // Computed once and interned here, so getName returns the same String instance on every
        // call.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 125;
                    break;
                }
                case 2: {
                    key = 94;
                    break;
                }
                case 3: {
                    key = 39;
                    break;
                }
                default: {
                    key = 101;
                }
            }
            chars[i] = (char) (c ^ key);
        }
        name = new String(chars).intern();
    }
}
