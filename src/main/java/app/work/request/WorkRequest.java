/*
 * Base for requests describing one unit of background work, made of an id, a WorkSpec and a set of
 * tags. Subclasses supply a Builder that returns itself through self() and creates the request in
 * buildInternal(). build() then validates expedited work and prepares a new id and a copy of the
 * spec, so the same builder can produce further requests.
 */
package app.work.request;

import android.os.Build;

import androidx.work.ListenableWorker;

import androidx.work.impl.model.WorkSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class WorkRequest {

    private UUID workId;
    private WorkSpec workSpec;
    private Set<String> tags;

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        Class<? extends ListenableWorker> workerClass;
        WorkSpec workSpec;
        Set<String> tags;
        boolean expedited = false;
        /**
         * Generated once per builder, then replaced after each build.
         */
        UUID workId = UUID.randomUUID();

        abstract B self();

        abstract W buildInternal();


        Builder(Class<? extends ListenableWorker> workerClass) {
            tags = new HashSet<>();
            this.workerClass = workerClass;
            // The spec is keyed by the id string and the worker class name, and the class name
            // also becomes the first tag.
            workSpec = new WorkSpec(workId.toString(), workerClass.getName());
            addTag(workerClass.getName());
        }

        /**
         * Checks this builder's workSpec after buildInternal has run. An expedited spec with
         * device-idle, battery-not-low or charging constraints, or with content URI triggers on
         * API 24+, throws IllegalArgumentException, and so does one with a positive initial delay.
         */
        public final W build() {
            W workRequest = buildInternal();
            androidx.work.Constraints constraints = workSpec.constraints;
            boolean hasConstraints = (Build.VERSION.SDK_INT >= 24 && constraints.hasContentUriTriggers())
                    || constraints.requiresDeviceIdle()
                    || constraints.requiresBatteryNotLow()
                    || constraints.requiresCharging();

            if (workSpec.expedited) {
                if (hasConstraints) {
                    throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
                }
                if (workSpec.initialDelay > 0) {
                    throw new IllegalArgumentException("Expedited jobs cannot be delayed");
                }
            }
            // the next request built from this builder gets a fresh id and its own copy of the spec
            workId = UUID.randomUUID();
            workSpec = new WorkSpec(this.workSpec);
            // The copied spec still carries the old id until it is overwritten here.
            workSpec.id = workId.toString();
            return workRequest;
        }

        /**
         * Stores the given Data as the spec's input and returns the builder for chaining.
         */
        public final B setConstraints(androidx.work.Data input) {
            workSpec.input = input;
            return self();
        }

        /**
         * Tags go into a HashSet, so adding a duplicate has no effect.
         */
        public final B addTag(String tag){
            tags.add(tag);
            return self();
        }
    }
    protected WorkRequest(UUID id, WorkSpec workSpec, Set<String> tags) {
        this.workId = id;
        this.workSpec = workSpec;
        this.tags = tags;
    }
    public String getStringId(){
        return workId.toString();
    }
    public Set<String> getTags() {
        return tags;
    }
    public WorkSpec getWorkSpec() {
        return workSpec;
    }

}
