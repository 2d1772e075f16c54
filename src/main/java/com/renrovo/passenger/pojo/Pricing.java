/*
 * Holds a fare's per-minute, per-kilometre and base amounts as BigDecimal values, and nests the
 * table and column names used to store them in a local database table. PricingEntry implements
 * BaseColumns, so it also inherits the _ID and _COUNT column names alongside its own.
 */
package com.renrovo.passenger.pojo;

import android.provider.BaseColumns;

import java.math.BigDecimal;

public class Pricing {

    private BigDecimal perMin;
    private BigDecimal perKm;
    private BigDecimal baseFare;

    public BigDecimal getPerMin() {
        return perMin;
    }

    public void setPerMin(BigDecimal perMin) {
        this.perMin = perMin;
    }

    public BigDecimal getPerKm() {
        return perKm;
    }

    public void setPerKm(BigDecimal perKm) {
        this.perKm = perKm;
    }

    public BigDecimal getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(BigDecimal baseFare) {
        this.baseFare = baseFare;
    }

    /**
     * Constants only; COLUMN_NAME_LOCATION_ID has no matching field in Pricing, so a stored row
     * carries a location link that the object does not.
     */
    public static final class PricingEntry implements BaseColumns {

        public static final String TABLE_NAME = "pricing";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_PER_MIN = "per_min";
        public static final String COLUMN_NAME_PER_KM = "per_km";
        public static final String COLUMN_NAME_BASE_FARE = "base_fare";
        public static final String COLUMN_NAME_LOCATION_ID = "location_id";


    }
}
