/*
 * Static entry point that turns TaskOptions into a Task by delegating to TaskCreator.create.
 */
package app.tasks;

import app.options.TaskOptions;

public final class TaskFactory extends TaskFactoryBase {
    public static Task createTask(TaskOptions options) {
        return TaskCreator.create(options);
    }
}
