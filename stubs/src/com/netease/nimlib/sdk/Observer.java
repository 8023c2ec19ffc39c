// Stand-in for the NetEase NIM SDK (not served by any registry): the listener the SDK's observe*
// methods take. Events reach it only when a test or the stand-in delivers them.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {

    void onEvent(T event);
}
