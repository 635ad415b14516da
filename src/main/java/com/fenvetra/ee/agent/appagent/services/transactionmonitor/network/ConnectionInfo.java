/*
 * Holds one connection's name, local and remote address and port, and a free-form info string,
 * with every field final. The static initializer builds eight text constants once at class load.
 * Slot 7 is the fallback address text, and the rest are the pieces that toString places between
 * the fields in a fixed order. fromSocket and fromAddresses both build instances: the first from a
 * Socket's two endpoints, the second from two InetSocketAddress values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionInfo {
    private final String name;
    private final String localAddress;
    private final int localPort;
    private final String remoteAddress;
    private final int remotePort;
    private final String info;
    /**
     * Written only in the static block. Slots 0 to 6 feed toString and slot 7 feeds fromSocket.
     */
    private static final String[] encodedStrings;

    // Each constant is XOR-decoded with a key cycling over five values
    static {
        // Eight slots, each filled by the same XOR loop applied to its own literal.
        String[] finalStrings = new String[8];

        // Slot 0 is the text placed before localAddress in toString.
        char[] data0 = "".toCharArray();
        int length0 = data0.length;
        // Character i is XORed with the key chosen by i % 5 (104, 122, 87, 64, 107), so the sixth
        // character, i = 5, reuses 104. Interning lets equal results share one String instance.
        for (int i = 0; i < length0; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data0[i] = (char) (data0[i] ^ key);
        }
        finalStrings[0] = new String(data0).intern();

        // Slot 1 is the text placed before name in toString.
        char[] data1 = "".toCharArray();
        int length1 = data1.length;
        for (int i = 0; i < length1; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data1[i] = (char) (data1[i] ^ key);
        }
        finalStrings[1] = new String(data1).intern();

        // Slot 2 is the text placed before localPort in toString.
        char[] data2 = "".toCharArray();
        int length2 = data2.length;
        for (int i = 0; i < length2; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data2[i] = (char) (data2[i] ^ key);
        }
        finalStrings[2] = new String(data2).intern();

        // Slot 3 is the text placed before info in toString.
        char[] data3 = "".toCharArray();
        int length3 = data3.length;
        for (int i = 0; i < length3; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data3[i] = (char) (data3[i] ^ key);
        }
        finalStrings[3] = new String(data3).intern();

        // Slot 4 is the text placed before remoteAddress in toString.
        char[] data4 = "".toCharArray();
        int length4 = data4.length;
        for (int i = 0; i < length4; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data4[i] = (char) (data4[i] ^ key);
        }
        finalStrings[4] = new String(data4).intern();

        // Slot 5 is the opening text of toString and becomes the StringBuilder's initial content.
        char[] data5 = "".toCharArray();
        int length5 = data5.length;
        for (int i = 0; i < length5; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data5[i] = (char) (data5[i] ^ key);
        }
        finalStrings[5] = new String(data5).intern();

        // Slot 6 is the text placed before remotePort in toString.
        char[] data6 = "".toCharArray();
        int length6 = data6.length;
        for (int i = 0; i < length6; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data6[i] = (char) (data6[i] ^ key);
        }
        finalStrings[6] = new String(data6).intern();

        // Slot 7 is the address text fromSocket uses when getLocalAddress or getInetAddress
        // returns null.
        char[] data7 = "".toCharArray();
        int length7 = data7.length;
        for (int i = 0; i < length7; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 107;
                    break;
            }
            data7[i] = (char) (data7[i] ^ key);
        }
        finalStrings[7] = new String(data7).intern();

        // The array is assigned only after all eight slots are built.
        encodedStrings = finalStrings;
    }

    /**
     * Values are stored exactly as given, with no null or range checks, so null addresses and
     * ports such as 0 or -1 pass straight through.
     */
    public ConnectionInfo(String name, String localAddress, int localPort, String remoteAddress, int remotePort, String info) {
        this.name = name;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.info = info;
    }

    /**
     * Reads the endpoints directly from the socket, and a null socket throws NullPointerException.
     * If the socket is not connected, the remote address becomes the slot 7 text and the remote
     * port is 0, as Socket.getPort returns. If it is not bound, getLocalPort gives -1.
     */
    public static ConnectionInfo fromSocket(String name, Socket socket, String info) {

        String localAddress = encodedStrings[7];
        InetAddress localInetAddress = socket.getLocalAddress();
        if (localInetAddress != null) {
            // InetAddress.toString gives the host name, a slash, then the literal IP, with the
            // host-name part empty when it is not resolved.
            localAddress = localInetAddress.toString();
        }

        int localPort = socket.getLocalPort();

        String remoteAddress = encodedStrings[7];
        InetAddress remoteInetAddress = socket.getInetAddress();
        if (remoteInetAddress != null) {
            remoteAddress = remoteInetAddress.toString();
        }

        int remotePort = socket.getPort();

        return new ConnectionInfo(name, localAddress, localPort, remoteAddress, remotePort, info);
    }

    /**
     * Returns null rather than a partial record when either endpoint is missing.
     */
    public static ConnectionInfo fromAddresses(String name, InetSocketAddress local, InetSocketAddress remote, String info) {
        if (local == null || remote == null) {
            return null;
        }

        // Uses the same InetAddress.toString form as fromSocket, so records from either factory
        // format their addresses alike.
        String localAddr = local.getAddress().toString();
        String remoteAddr = remote.getAddress().toString();
        int localPort = local.getPort();
        int remotePort = remote.getPort();

        return new ConnectionInfo(name, localAddr, localPort, remoteAddr, remotePort, info);
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    public int getLocalPort() {
        return this.localPort;
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    public int getRemotePort() {
        return this.remotePort;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
    	boolean e = AgentFlags.flagBe;

        // Appends each field after its slot text in the order name, localAddress, localPort,
        // remoteAddress, remotePort, info. A single quote follows name and both addresses, the
        // ports and info go in as they are, and a closing brace ends the record.
        StringBuilder sb = new StringBuilder(encodedStrings[5]);
        sb.append(encodedStrings[1]).append(this.name + '\'');
        sb.append(encodedStrings[0]).append(this.localAddress + '\'');
        sb.append(encodedStrings[2]).append(this.localPort);
        sb.append(encodedStrings[4]).append(this.remoteAddress + '\'');
        sb.append(encodedStrings[6]).append(this.remotePort);
        sb.append(encodedStrings[3]).append(this.info);
        sb.append('}');
        
        String str = sb.toString();
        if (e) {
        	AgentFlags.stateA = !AgentFlags.stateA;
        }
        
        return str;
    }
}
