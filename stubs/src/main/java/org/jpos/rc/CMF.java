// Stand-in for the host framework's result codes: each with an ISO code and an inhibit flag.
package org.jpos.rc;

public enum CMF {
    INTERNAL_ERROR("91", false),
    SYSTEM_ERROR_DB("92", false),
    SYSTEM_ERROR("96", false),
    SYSTEM_ERROR_TXN("97", true),
    DATABASE_ERROR("98", false);

    private final String isoCode;
    private final boolean inhibit;

    CMF(String isoCode, boolean inhibit) {
        this.isoCode = isoCode;
        this.inhibit = inhibit;
    }

    public boolean inhibit() {
        return inhibit;
    }

    public static CMF fromIsoString(String isoCode) {
        for (CMF cmf : values()) {
            if (cmf.isoCode.equals(isoCode)) {
                return cmf;
            }
        }
        return null;
    }
}
