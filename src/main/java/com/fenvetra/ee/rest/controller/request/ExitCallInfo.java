/*
 * Holds two lists of unresolved backend call infos, a primary list and a cross-app list. Each list
 * is kept either as a decoded array or as compressed bytes with their original and compressed
 * lengths. Each getter returns the decoded array if one is set. Otherwise it returns an empty
 * array when the original length is not positive, and in the remaining case it hands the
 * compressed form to BackendCallInfoDecoder. The CompressedData setters fill both lengths and the
 * bytes in one call, while the separate byte and length setters change one value each and never
 * check that the three agree. toString prints both lists through the getters, followed by any
 * positive lengths.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.DtoClass;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SerializedField;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.util.CompressedData;

/**
 * Only resolutionInfo and crossAppResolutionInfo carry SerializedField numbers (2 and 3); the
 * compressed bytes and all four lengths are marked NotSerialized instead.
 */
@DtoClass
public class ExitCallInfo implements SingularitySerializable
{

    @NotSerialized
    private static final long serialVersionUID = 1L;

    /**
     * Decoded primary list; while it is null, getResolutionInfo works from
     * compressedResolutionInfo and the two lengths below.
     */
    @SerializedField(2)
    private UnresolvedBackendCallInfo[] resolutionInfo;

    @SerializedField(3)
    private UnresolvedBackendCallInfo[] crossAppResolutionInfo;
    
    /**
     * Compressed form of resolutionInfo, package-private like the lengths, set either directly or
     * through setCompressedResolutionInfo(CompressedData).
     */
    @NotSerialized
    byte[] compressedResolutionInfo;
    
    @NotSerialized
    byte[] compressedCrossAppResolutionInfo;
    
    /**
     * Length before compression; zero or below makes getResolutionInfo return an empty array
     * without looking at the bytes, and makes toString omit both lengths.
     */
    @NotSerialized
    int originalLength;
    
    @NotSerialized
    int compressedLength;
    
    @NotSerialized
    int crossAppOriginalLength;
    
    @NotSerialized
    int crossAppCompressedLength;

    /**
     * Labels for toString, built once at class initialisation: index 0 opens the text, 1 ends each
     * entry, 6 and 7 introduce the two lists, and 2 to 5 precede the lengths.
     */
    private static final String[] TEXTS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Texts are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five keys picked by its position modulo 5, so the
        // key sequence repeats every five characters and applying decode twice gives back the
        // input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    public UnresolvedBackendCallInfo[] getResolutionInfo()
    {
        // A decoded array wins even when compressed bytes are also set, and a decoded result is
        // never stored back here, so a compressed-only object is decoded again on every call.
        if (resolutionInfo != null) {
            return resolutionInfo;
        }
        // For example, after only setCompressedResolutionInfo(byte[]) with originalLength still 0,
        // the bytes are ignored and an empty array comes back.
        if (originalLength <= 0) {
            return new UnresolvedBackendCallInfo[0];
        }
        // Passes the whole object, whereas the cross-app getter passes its length pair and bytes
        // explicitly.
        return BackendCallInfoDecoder.decodeExitCallInfo(this);
    }

    public void setResolutionInfo(UnresolvedBackendCallInfo[] resolutionInfo)
    {
        this.resolutionInfo = resolutionInfo;
    }
    
    public void setCompressedResolutionInfo(CompressedData compressedResolutionInfo)
    {
        // A null argument leaves every current value as it was rather than clearing them.
        if (compressedResolutionInfo == null) {
            return;
        }
        // The lengths are set before the bytes, and all three come from the same CompressedData,
        // so they describe one payload.
        setOriginalLength(compressedResolutionInfo.getOriginalLength());
        setCompressedLength(compressedResolutionInfo.getCompressedLength());
        setCompressedResolutionInfo(compressedResolutionInfo.getCompressedBytes());
    }

	public byte[] getCompressedResolutionInfo() {
		return compressedResolutionInfo;
	}

	public void setCompressedResolutionInfo(byte[] compressedResolutionInfo) {
		this.compressedResolutionInfo = compressedResolutionInfo;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}

	public int getCompressedLength() {
		return compressedLength;
	}
	
    public void setCompressedLength(int compressedLength) {
		this.compressedLength = compressedLength;
	}

	public UnresolvedBackendCallInfo[] getCrossAppResolutionInfo() {
        if (crossAppResolutionInfo != null) {
            return crossAppResolutionInfo;
        }

        // Same rule as the primary list: a non-positive original length yields an empty array and
        // the bytes are not read.
        if (crossAppOriginalLength <= 0) {
            return new UnresolvedBackendCallInfo[0];
        }
      
        // Decodes on every call, because the result is not assigned to crossAppResolutionInfo.
        return BackendCallInfoDecoder.decode(crossAppOriginalLength, crossAppCompressedLength, compressedCrossAppResolutionInfo);
    }

    public void setCrossAppResolutionInfo(UnresolvedBackendCallInfo[] crossAppResolutionInfo)
    {
        this.crossAppResolutionInfo = crossAppResolutionInfo;
    }
    
    public void setCompressedCrossAppResolutionInfo(CompressedData compressedCrossAppResolutionInfo)
    {
        // Null is ignored here too, keeping any earlier cross-app bytes and lengths.
        if (compressedCrossAppResolutionInfo == null) {
            return;
        }
        setCrossAppOriginalLength(compressedCrossAppResolutionInfo.getOriginalLength());
        setCrossAppCompressedLength(compressedCrossAppResolutionInfo.getCompressedLength());
        setCompressedCrossAppResolutionInfo(compressedCrossAppResolutionInfo.getCompressedBytes());
    }

	public byte[] getCompressedCrossAppResolutionInfo() {
		return compressedCrossAppResolutionInfo;
	}

	public void setCompressedCrossAppResolutionInfo(byte[] compressedCrossAppResolutionInfo) {
		this.compressedCrossAppResolutionInfo = compressedCrossAppResolutionInfo;
	}

	public int getCrossAppOriginalLength() {
		return crossAppOriginalLength;
	}

	public void setCrossAppOriginalLength(int crossAppOriginalLength) {
		this.crossAppOriginalLength = crossAppOriginalLength;
	}

	public int getCrossAppCompressedLength() {
		return crossAppCompressedLength;
	}

	public void setCrossAppCompressedLength(int crossAppCompressedLength) {
		this.crossAppCompressedLength = crossAppCompressedLength;
	}

	@Override
    public String toString()
    {
        // The flag is read once so both loops follow the same setting; when it is non-zero, each
        // list prints only its first entry.
        int flag = AgentFlags.controlFlag;
        StringBuilder sb = new StringBuilder();
        sb.append(TEXTS[0]);
        // Goes through the getter, so a list held only in compressed form is decoded just to be
        // printed.
        UnresolvedBackendCallInfo[] resolutionInfo = getResolutionInfo();
        if (resolutionInfo != null) {
            sb.append(TEXTS[6]);
            for (UnresolvedBackendCallInfo info : resolutionInfo) {
                sb.append("(");
                sb.append(info.getId());
                sb.append(",");
                sb.append(info.getApplicationComponentId());
                sb.append(",");
                sb.append(info.getResolutionInfo());
                sb.append(TEXTS[1]);
                if(flag != 0)
					break;
            }
            sb.append("}");
        }
        UnresolvedBackendCallInfo[] crossAppResolutionInfo = getCrossAppResolutionInfo();
        if (crossAppResolutionInfo != null) {
            sb.append(TEXTS[7]);
            for (UnresolvedBackendCallInfo info : crossAppResolutionInfo) {
                sb.append("(");
                sb.append(info.getId());
                sb.append(",");
                sb.append(info.getApplicationComponentId());
                sb.append(",");
                sb.append(info.getResolutionInfo());
                sb.append(TEXTS[1]);
                if(flag != 0)
                	break;
            }
            sb.append("}");
        }
        // The lengths appear only when the original length is positive; compressedLength is
        // printed beside it without a check of its own.
        if(originalLength > 0) {
        	sb.append(TEXTS[4]).append(originalLength);
        	sb.append(TEXTS[3]).append(compressedLength);
        }
        if(crossAppOriginalLength > 0) {
        	sb.append(TEXTS[2]).append(crossAppOriginalLength);
        	sb.append(TEXTS[5]).append(crossAppCompressedLength);
        }
        // Closes the outer text; each list block has already appended its own closing brace.
        sb.append("}");
        return sb.toString();
    }
}
