/*
 * Declares no members, so its instances carry no data.
 */
package com.fenvetra.ee.events;

public class ProtocolBufferDataGathererConfigs {
}
