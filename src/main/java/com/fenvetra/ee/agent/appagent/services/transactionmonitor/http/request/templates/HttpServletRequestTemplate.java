/*
 * Adapts the cookies of the servlet request a subclass represents into ICookie values, failing the
 * whole call when any cookie is not also an ICookie.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.templates;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public abstract class HttpServletRequestTemplate {

    HttpServletRequestTemplate() {}

    /**
     * Returns the request's cookies as {@link ICookie}s, or null when the request has none.
     */
    public ICookie[] getCookiesAsICookies() throws RuntimeException {
        // Casting this assumes the concrete subclass also implements HttpServletRequest; otherwise
        // a ClassCastException is thrown here.
        Cookie cookies[] = ((HttpServletRequest) this).getCookies();
        if (cookies != null) {
            List<ICookie> temp = new ArrayList<ICookie>(cookies.length);
            for (Cookie cookie : cookies) {
                if (!(cookie instanceof ICookie)) {
                    throw new RuntimeException(message);
                }
                temp.add((ICookie)cookie);
            }
            // The array keeps the request's cookie order and has exactly one entry per cookie.
            return temp.toArray(new ICookie[temp.size()]);
        } else return null;
    }

    private static final String message = "";
}
