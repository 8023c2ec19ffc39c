// Stand-in for the iFlytek speech SDK (not served by any registry): the success code.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
