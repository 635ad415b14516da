/*
 * Builds the script text injected into pages. fillTemplate fills the header script from a
 * controller template with numbered placeholders, toScriptText wraps code in a script element, and
 * appendInfo joins entries one per line into a script element. One shared instance serves all
 * callers and holds no state.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.util.TemplateException;

import java.util.List;

/**
 * Makes the script text the agent injects into pages: the header script from the template the controller
 * sends, and the footer script from the metadata of the request.
 */
public class AgentInfoProvider {

    private static final AgentInfoProvider instance = new AgentInfoProvider();

    public static AgentInfoProvider getInstance() {
        return instance;
    }

    /** Puts the values in place of the placeholders {0}, {1}, ... of the template. */
    public String fillTemplate(String template, String... values) {
        if (template == null) {
            // A missing template is an error here, not an empty result.
            throw new TemplateException("no template");
        }
        String text = template;
        // Values are put in one after another and each replace changes every copy of its
        // placeholder, so text from an earlier value can be replaced too: "{0}" with values "a{1}"
        // and "b" gives "ab". Placeholders with no value stay as they are.
        for (int i = 0; i < values.length; i++) {
            // A null value becomes empty text, so "x{0}y" gives "xy".
            text = text.replace("{" + i + "}", values[i] == null ? "" : values[i]);
        }
        return text;
    }

    /** The code as a script element. */
    public String toScriptText(String code) {
        return appendScript(new StringBuilder(), code).toString();
    }

    /** Appends the entries, one a line, as a script element to the buffer, or to a new one when it is null. */
    public StringBuilder appendInfo(StringBuilder buffer, List<String> entries) {
        StringBuilder code = new StringBuilder();
        for (String entry : entries) {
            // Every entry ends with a newline, the last one too; an empty list gives
            // "<script></script>".
            code.append(entry).append('\n');
        }
        // When a buffer is given, the script is added to it and that same buffer is returned.
        return appendScript(buffer == null ? new StringBuilder() : buffer, code.toString());
    }

    private static StringBuilder appendScript(StringBuilder buffer, String code) {
        return buffer.append("<script>").append(code).append("</script>");
    }
}
