// Stand-in for the toolkit's ad loader handle (outside library, not served by any registry): which placement and unit an event is about.
package com.toolkit.core.ads.loader;

public class BatiLoader {
    private final String name;
    private final String unitId;

    public BatiLoader(String name, String unitId) {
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
