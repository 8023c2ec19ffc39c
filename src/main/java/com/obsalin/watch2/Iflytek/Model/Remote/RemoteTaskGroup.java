/*
 * Collects RemoteTasks and runs them one after another on the caller's thread, in the order they
 * were added.
 */
package com.obsalin.watch2.Iflytek.Model.Remote;

import java.util.ArrayList;
import java.util.List;

//远程任务组（依次执行各任务）
public abstract class RemoteTaskGroup extends ZallaTix.OurRequestManager.RequestStep {

    private List<RemoteTask> tasks;

    public RemoteTaskGroup() {

        tasks = new ArrayList<>();
    }

    /**
     * Runs tasks in insertion order; an exception thrown by one task stops the rest.
     */
    public void runAll() {

        for (RemoteTask task : tasks) {
            task.execute();
        }
    }

    public void addTask(RemoteTask task) {
        tasks.add(task);
    }
}
