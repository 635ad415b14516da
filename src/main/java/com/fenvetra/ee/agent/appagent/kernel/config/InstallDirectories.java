/*
 * Supplies agent install directories rooted at AgentEntryPoint's base install directory,
 * overriding InstallLayout's data directory lookup. The data directory name is built once at class
 * initialization.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.util.version.InstallLayout;

import java.io.File;

public class InstallDirectories extends InstallLayout {

    private static final String directoryName;

    @Override
    public File getDataDirectory() {

        // Returns the inherited dataDirectory when set. Otherwise it builds a directory under the
        // base install directory and creates it with mkdirs, ignoring the result. The built File
        // is not stored, so each call while dataDirectory is null repeats the creation attempt.
        File directory = this.dataDirectory;

        if (directory == null) {

            directory = new File(AgentEntryPoint.getBaseInstallDirectory(), directoryName);
            directory.mkdirs();

        }
        return directory;

    }

    /**
     * Use this method to retrieve the base installation directory
     * where the agent is installed.
     */
    public File getBaseInstallDirectory() {

        return new File(AgentEntryPoint.getBaseInstallDirectory());

    }

    public void resetDirectory() {

        // Clears the inherited cachedValue; getDataDirectory in this class does not read it.
        cachedValue = null;

    }

    static {
        // Position i is XORed with the key chosen by i % 5 from 30, 77, 18, 115, 4; for example,
        // position 6 uses 77.
        char[] setValue = "".toCharArray();
        for (int index = 0, length = setValue.length; index < length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 4;
                    break;
            }
            setValue[index] = (char) (setValue[index] ^ key);
        }
        directoryName = new String(setValue).intern();
    }

}
