/*
 * Identifies a transaction in one of several forms: a name plus qualifier, a path, an operation,
 * or exit-call info. A resolved flag travels with the key but plays no part in hashing or
 * equality. The name is stored lowercased, so name matches ignore case. toString and equals choose
 * which fields to use from which ones are set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class TransactionKey2
{
    private String name;
    private String qualifier;
    private String path;
    private String operation;
    private ExitCallInfo exitCallInfo;
    private boolean resolved;

    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
        };
    }

    /**
     * XORs each char with a key cycling on the index mod 5, and interns the result.
     */
    private static String decode(String in) {
        char[] chars = in.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= ((i % 5) == 0) ? 121 :
                ((i % 5) == 1) ? 94 :
                ((i % 5) == 2) ? 40 :
                ((i % 5) == 3) ? 31 : 63;
        }
        return new String(chars).intern();
    }

    public TransactionKey2()
    {

    }

    public TransactionKey2(String name, String qualifier)
    {
        // Lowercasing calls a method on name, so a null name throws here and in setName.
        this.name = name.toLowerCase();
        this.qualifier = qualifier;
    }

    public TransactionKey2(String path)
    {
        this.path = path;
    }

    public TransactionKey2(ExitCallInfo exitCallInfo)
    {
        this.exitCallInfo = exitCallInfo;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name.toLowerCase();
    }

    public String getQualifier()
    {
        return qualifier;
    }

    public void setQualifier(String qualifier)
    {
        this.qualifier = qualifier;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public ExitCallInfo getExitCallInfo()
    {
        return exitCallInfo;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
    
    /**
     * Path takes precedence over operation, and operation over name and qualifier.
     */
    public String toString()
    {
        if (path == null) {
            if (operation == null) {
                return STRINGS[0] + this.name + STRINGS[2] + qualifier + "";
            } else {
                return STRINGS[3] + operation + "";
            }
        }
        return STRINGS[1] + path + "";
    }

    /**
     * Mixes only the non-null name, qualifier, path and operation. For example, a key holding only
     * path "p" hashes to 37*17 + 112 = 741.
     */
    public int hashCode()
    {
        int result = 17;
        if (name != null)
            result = 37 * result + name.hashCode();
        if (qualifier != null)
            result = 37 * result + qualifier.hashCode();
        if (path != null)
            result = 37 * result + path.hashCode();
        if (operation != null)
            result = 37 * result + operation.hashCode();
        return result;
    }

    public boolean equals(Object o)
    {
        if (o instanceof TransactionKey2)
        {
            TransactionKey2 other = (TransactionKey2) o;

            // A key without a name compares by the first of path, operation or exit-call info that
            // is set. When the other key's field is null, the result is false. If none of the
            // three is set, the name and qualifier checks below decide.
            if (this.name == null) {
                if (path != null)
                    return getPath().equals(other.getPath());
                else if (operation != null)
                    return getOperation().equals(other.getOperation());
                else if (exitCallInfo != null)
                    return exitCallInfo.equals(other.getExitCallInfo());
            }

            // Only fields that are non-null on this side are compared. A key with name "a" and no
            // qualifier therefore equals any key named "a", whatever that key's qualifier is.
            if ((getName() != null) && (!getName().equals(other.getName())))
                return false;
            if ((getQualifier() != null) && (!getQualifier().equals(other.getQualifier())))
                return false;

            return true;
        }
        else
        {
            return false;
        }
    }

   public void setExitCallInfo(ExitCallInfo exitCallInfo)
   {
       this.exitCallInfo = exitCallInfo;
   }

 }
