// Stand-in for the ad SDK's ad model (outside library, not served by any registry): which placement and unit an event is about.
package com.adsdk.core.ad.model;

public class AdObject {
    private final String name;
    private final String unitId;

    public AdObject(String name, String unitId) {
        this.name = name;
        this.unitId = unitId;
    }

    public String getName() {
        return name;
    }

    public String getUnitId() {
        return unitId;
    }
}
