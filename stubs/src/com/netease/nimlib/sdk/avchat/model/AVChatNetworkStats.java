// Stand-in for the NetEase NIM SDK (not served by any registry): network figures passed with a
// quality report. The app reads nothing from it.
package com.netease.nimlib.sdk.avchat.model;

import java.io.Serializable;

public class AVChatNetworkStats implements Serializable {
}
