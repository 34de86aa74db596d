/*
 * Abstract task built on j0_2 that adds two per-connection queries every subclass must answer:
 * whether it is supported and which Feature array it requires.
 */
package app.connection;

import com.google.android.gms.common.Feature;

public abstract class FeatureTask extends com.google.android.gms.common.api.internal.j0_2 {

    public FeatureTask(int type) {
        // The int is passed unchanged to the j0_2 constructor.
        super(type);
    }

    public abstract boolean isSupported(com.google.android.gms.common.api.internal.t_2 connection);

    public abstract Feature[] getRequiredFeatures(com.google.android.gms.common.api.internal.t_2 connection);
}
