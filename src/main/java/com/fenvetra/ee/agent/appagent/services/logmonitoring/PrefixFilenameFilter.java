/*
 * Accepts a file name when it starts with a fixed prefix, case-sensitively: with prefix "app",
 * "app.log.1" passes and "App.log" does not.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.io.File;
import java.io.FilenameFilter;

class PrefixFilenameFilter
  implements FilenameFilter
{
private String prefix;

PrefixFilenameFilter(String prefix)
{
  this.prefix = prefix;
}
public boolean accept(File dir, String name)
{
  return name.startsWith(this.prefix);
}
}
