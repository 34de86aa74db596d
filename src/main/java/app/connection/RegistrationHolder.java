/*
 * Immutable holder that groups a registrar, a listener and a Runnable callback so they travel as
 * one value. The constructor stores the references exactly as given, with no null checks.
 */
package app.connection;

public final class RegistrationHolder {
    public final com.google.android.gms.common.api.internal.f_2 registrar;
    public final com.google.android.gms.common.api.internal.i_2 listener;
    public final Runnable callback;

    public RegistrationHolder(com.google.android.gms.common.api.internal.f_2 registrar, com.google.android.gms.common.api.internal.i_2 listener, Runnable callback) {

        this.registrar = registrar;
        this.listener = listener;
        this.callback = callback;
    }
}
