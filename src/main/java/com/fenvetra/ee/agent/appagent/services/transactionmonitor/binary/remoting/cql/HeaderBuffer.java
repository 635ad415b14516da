/*
 * Byte buffer of fixed capacity whose length field starts at the full size and can be changed
 * later.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/** A reused buffer holding an encoded correlation header; length is the number of bytes in use. */
final class HeaderBuffer
{
    final byte[] bytes;
    int length;

    HeaderBuffer(int size)
    {
        this.bytes = new byte[size];
        this.length = size;
    }
}
