/*
 * Publishes three view id constants: the first two come from the generated R class, and the third
 * is a literal int.
 */
package app.resources;

import com.cyvenex.geo_quest.geofamily.R;

public final class ResourceIds {
    public static final int resourceIdA = R.id.force_date_men_updateA;
    public static final int resourceIdB = R.id.waterBalanceB;
    public static final int resourceIdC = 2131361839;

}
