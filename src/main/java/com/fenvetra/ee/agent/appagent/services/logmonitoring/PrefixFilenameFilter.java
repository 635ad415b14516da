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
public boolean accept(File paramFile, String paramString)
{
  return paramString.startsWith(this.prefix);
}
}
