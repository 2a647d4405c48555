package com.brivalor.util;

/**
 * How a station's stream encodes its cue points. It is chosen by the provisioning XML attribute
 * cuepoints="andoxml|stwcue" (see ProvisioningParser) and stored, as a Serializable, in the
 * station bundle under "CuePointEncoding".
 */
public enum CuePointEncoding {
    /** Provisioning value "andoxml". */
    ANDOXML,

    /** Provisioning value "stwcue". */
    STWCUE
}
