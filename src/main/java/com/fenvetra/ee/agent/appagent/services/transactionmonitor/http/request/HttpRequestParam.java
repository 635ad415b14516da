/*
 * Holds one named value as a fixed name, value and path, plus a mutable prefix that getKey puts in
 * front of the name. Both constructors leave the prefix empty, so the key equals the name until
 * setPrefix is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/** A named value of an HTTP request or response, such as a cookie or a header, with the cookie's attributes. */
public class HttpRequestParam {
    private final String name;
    private final String value;
    private final String path;
    private String prefix = "";
    private int port = -1;
    private int level;
    private int limit;
    private boolean flag;

    /**
     * Turns any value into its toString text and keeps null as null; the path is left null.
     */
    public HttpRequestParam(String name, Object value) {
        this(name, value == null ? null : value.toString(), null);
    }

    public HttpRequestParam(String name, String value, String path) {
        this.name = name;
        this.value = value;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /** The name under which the value is written: the name with the prefix set for it. */
    public String getKey() {
        return prefix + name;
    }

    public String getValue() {
        return value;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    /**
     * Null is stored as the empty string, so getKey never yields a "null" prefix. For example,
     * prefix "x-" with name "id" gives the key "x-id".
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
