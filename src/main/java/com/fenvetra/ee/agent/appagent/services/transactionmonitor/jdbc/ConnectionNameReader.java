package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;

public class ConnectionNameReader implements ConnectionNameSource
{
    private static final Logger logger;
    private static final ConnectionNameReader instance;
    private static final String[] decodedStrings = { unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")) };
    
    static 
    {
        logger = Logger.getLogger(unscramble(toChars("")));
        instance = new ConnectionNameReader();
    }
    
    public String getCatalogName(final Connection connection) {
        try {
            final Object value = ReflectionUtil.getMember(connection.getClass(), connection, ConnectionNameReader.decodedStrings[1], true);
            if (ConnectionNameReader.logger.isDebugEnabled()) {
                ConnectionNameReader.logger.debug(ConnectionNameReader.decodedStrings[0] + value);
            }
            return (value == null) ? null : value.toString();
        }
        catch (ReflectionException reflectionException) {
            if (ConnectionNameReader.logger.isDebugEnabled()) {
                ConnectionNameReader.logger.debug(reflectionException.getMessage(), reflectionException);
            }
            return null;
        }
    }
    
    public String[] getNameParts(final Connection connection) {
        try {
            final Object value = ReflectionUtil.getMember(connection.getClass(), connection, "", true);
            if (value == null) {
                return null;
            }
            final String string = value.toString();
            final String[] split = string.split("", 2);
            if (split.length != 2) {
                if (ConnectionNameReader.logger.isDebugEnabled()) {
                    ConnectionNameReader.logger.debug(ConnectionNameReader.decodedStrings[2] + string);
                }
                return null;
            }
            return split;
        }
        catch (ReflectionException reflectionException) {
            if (!reflectionException.isSilent() && ConnectionNameReader.logger.isDebugEnabled()) {
                ConnectionNameReader.logger.debug(reflectionException.getMessage(), reflectionException);
            }
            return null;
        }
    }
    
    public static ConnectionNameReader getInstance() {
        return ConnectionNameReader.instance;
    }
    
    private static char[] toChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= '\u0006';
        }
        return charArray;
    }
    
    // Decodes a string scrambled with a rotating five-value XOR key.
    private static String unscramble(final char[] array) {
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            final char c = array2[n];
            int n2 = 0;
            selectKey: {
                switch (i % 5) {
                    case 0: {
                        n2 = 66;
                        break;
                    }
                    case 1: {
                        n2 = 98;
                        break;
                    }
                    case 2: {
                        n2 = 25;
                        break;
                    }
                    case 3: {
                        n2 = 85;
                        break;
                    }
                    default: {
                        n2 = 6;
                        break selectKey;
                    }
                }
            }
            array2[n] = (char) (c ^ n2);
        }
        return new String(array).intern();
    }
}
