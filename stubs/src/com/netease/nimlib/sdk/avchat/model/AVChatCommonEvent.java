// Stand-in for the NetEase NIM SDK (not served by any registry): the other end hung up; delivered
// by AVChatManager.simulateHangUp. The app reads nothing from it.
package com.netease.nimlib.sdk.avchat.model;

import java.io.Serializable;

public class AVChatCommonEvent implements Serializable {
}
