// Stand-in for the NetEase NIM SDK (not served by any registry): the MsgServiceObserve that
// NIMClient.getService hands out. No message arrives by itself; a test delivers them through the
// two simulate methods, on the thread it calls from.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public final class MsgServiceObserveImpl implements MsgServiceObserve {

    private final List<Observer<List<IMMessage>>> receiveObservers = new ArrayList<>();
    private final List<Observer<IMMessage>> statusObservers = new ArrayList<>();

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        update(receiveObservers, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        update(statusObservers, observer, register);
    }

    /** Test hook: the IM server delivers these messages to every receive observer. */
    public void simulateReceive(List<IMMessage> messages) {
        for (Observer<List<IMMessage>> observer : new ArrayList<>(receiveObservers)) {
            observer.onEvent(messages);
        }
    }

    /** Test hook: the status of this message changed; every status observer is told. */
    public void simulateMsgStatus(IMMessage message) {
        for (Observer<IMMessage> observer : new ArrayList<>(statusObservers)) {
            observer.onEvent(message);
        }
    }

    private static <T> void update(List<Observer<T>> list, Observer<T> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!list.contains(observer)) {
                list.add(observer);
            }
        } else {
            list.remove(observer);
        }
    }
}
