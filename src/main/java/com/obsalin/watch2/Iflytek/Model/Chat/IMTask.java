/*
 * Sends one chat message through the chat model and tracks the request's outcome in a small state
 * machine. send() attaches a listener to a TokenRequest before handing it to the chat model. On
 * each request state change, the listener updates the message's sending flag, send state and id,
 * and persists the message. It then calls setState, which always notifies the chat model and
 * unregisters the task only when it ends in Success or Fail.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestListener;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;

public class IMTask {
    private ChatMsgInfo msgInfo;
    public ChatMsgInfo getMsgInfo() {
        return msgInfo;
    }

    public void saveMsgInfo() {
        AppManager.getInstance().getChatModel().saveMsg(msgInfo);
    }

    public IMTask(ChatMsgInfo msgInfo) {
        this.msgInfo = msgInfo;
    }

    public enum NetTaskState {
        Ready, //初始状态
        Getting, //发送网络请求
        Success, //任务成功
        Fail, //任务失败
        Timeout, //任务超时
        Cancelled, //任务取消(手动取消)
    };

    private NetTaskState state = NetTaskState.Ready;

    public NetTaskState getState() {
        return state;
    }

    /**
     * The chat model is notified on every change. Only Success and Fail remove the task, so a task
     * set to Timeout or Cancelled stays registered.
     */
    public void setState(NetTaskState state) {
        this.state = state;
        notifyChanged();
        if (this.state == NetTaskState.Success || this.state == NetTaskState.Fail) {
            AppManager.getInstance().getChatModel().removeTask(this);
        }
    }

    private String oldMsgId = "";


    public String getOldMsgId() {
        return oldMsgId;
    }

    public void setOldMsgId(String oldMsgId) {
        this.oldMsgId = oldMsgId;
    }

    public void notifyChanged(){
        AppManager.getInstance().getChatModel().notifyTaskChanged(this);
    }

    /**
     * Nothing happens until the chat model drives the request. From then on, each state change of
     * the request runs the listener below: Getting marks the message as sending, and a finished
     * request records success or failure.
     */
    public void send(){
        final TokenRequest request = new TokenRequest();
        request.listeners.add(new RequestListener() {
            @Override
            public void onStateChanged() {
                if(request.requestState == OurRequest.ResRequestState.Getting){
                    getMsgInfo().setSending(true);
                    setState(NetTaskState.Getting);
                }else if(request.isFinished()){
                    getMsgInfo().setSending(false);
                    // Only result code 10000 counts as success. Any other finished result stores
                    // the message with send state 1 and ends the task as Fail.
                    if(request.resultCode == 10000) {
                        //服务器返回了新的消息id
                        setOldMsgId(String.valueOf(getMsgInfo().getMsgId()));
                        getMsgInfo().setMsgId((String)request.responseData.getValue("msgid"));
                        ChatMsgInfo msgInfo = getMsgInfo();
                        msgInfo.setSendState(2);
                        // The message is saved before setState, so the stored copy already has the
                        // new id and send state 2 when listeners are notified and the task is
                        // removed.
                        saveMsgInfo();
                        setState(NetTaskState.Success);
                    } else {
                        //保存该消息
                        getMsgInfo().setSendState(1);
                        saveMsgInfo();
                        setState(NetTaskState.Fail);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().sendMessage(request, getMsgInfo());
    }
}
