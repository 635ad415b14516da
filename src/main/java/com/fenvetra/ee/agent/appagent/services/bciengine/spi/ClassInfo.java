/*
 * A class name in two forms plus its fields, as an interface.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface ClassInfo {

    String getName();

    String getClassName();

    FieldInfo[] getFields();
}
