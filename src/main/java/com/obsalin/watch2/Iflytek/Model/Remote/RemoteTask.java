/*
 * Base type for one remote operation; subclasses supply execute.
 */
package com.obsalin.watch2.Iflytek.Model.Remote;

//远程任务
public abstract class RemoteTask {

    public abstract void execute();
}
