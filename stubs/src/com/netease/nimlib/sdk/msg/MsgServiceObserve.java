// Stand-in for the NetEase NIM SDK (not served by any registry): observers of incoming messages
// and of message status changes.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgServiceObserve {

    /** register true adds the observer, false removes it. */
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);

    /** register true adds the observer, false removes it. */
    void observeMsgStatus(Observer<IMMessage> observer, boolean register);
}
