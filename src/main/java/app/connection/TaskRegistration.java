/*
 * Immutable record pairing a j0_2 task with the int client id and the e_2 client it belongs to.
 * The constructor takes the task first and the client last, which differs from the field order.
 */
package app.connection;

public final class TaskRegistration {
    public final com.google.android.gms.common.api.e_2 client;
    public final com.google.android.gms.common.api.internal.j0_2 task;
    public final int clientId;

    public TaskRegistration(com.google.android.gms.common.api.internal.j0_2 task, int clientId, com.google.android.gms.common.api.e_2 client) {
        this.task = task;
        this.clientId = clientId;
        this.client = client;
    }
}
