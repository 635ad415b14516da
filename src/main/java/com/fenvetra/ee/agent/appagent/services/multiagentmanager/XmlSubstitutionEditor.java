/*
 * Loads the substitutions once, at construction. edit then applies all of them to each line, in
 * the properties' iteration order rather than in file order.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Replaces, in each line, every text named as a key of a properties file by that key's value.
 */
public class XmlSubstitutionEditor implements XmlEditor {

    private final Properties substitutions = new Properties();

    public XmlSubstitutionEditor(String substitutionFileName) throws IOException {
        InputStream input = new FileInputStream(substitutionFileName);
        try {
            substitutions.load(input);
        } finally {
            input.close();
        }
    }

    public String edit(String line) {
        for (Map.Entry<Object, Object> substitution : substitutions.entrySet()) {
            String target = (String) substitution.getKey();
            // An empty key is skipped, because replacing the empty string would insert the value
            // between every character.
            if (target.length() > 0) {
                // Each replacement works on the result of the one before. For example, key PORT
                // with value 8080 turns <port>PORT</port> into <port>8080</port>.
                line = line.replace(target, (String) substitution.getValue());
            }
        }
        return line;
    }
}
