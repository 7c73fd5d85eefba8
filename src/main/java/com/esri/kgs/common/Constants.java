package com.esri.kgs.common;

import java.util.Set;

/**
 * Holds shared constants only; the private constructor keeps it from being instantiated.
 */
public final class Constants {

    /**
     * The top-level properties that a new service definition may hold.
     */
    public static final Set<String> LEGAL_SERVICE_PROPERTIES = Set.of(
            "adminServiceInfo", "description", "capabilities", "copyrightText", "maxRecordCount",
            "searchMaxRecordCount", "allowGeometryUpdates", "preferredTimeReference");

    private Constants() {
    }
}
