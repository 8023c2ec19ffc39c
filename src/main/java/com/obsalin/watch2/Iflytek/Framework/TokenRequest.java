/*
 * Request base that adds the logged-in user's token when present, starts resultCode at
 * Integer.MAX_VALUE and allows 20 seconds.
 */
package com.obsalin.watch2.Iflytek.Framework;

import ZallaTix.OurRequestManager.OurRequest;

public class TokenRequest extends OurRequest {
    public TokenRequest(){
        if(AppManager.getInstance().getUserModel().getUser().getToken() != null)
            params.put("token", AppManager.getInstance().getUserModel().getUser().getToken());
        resultCode = Integer.MAX_VALUE;
        timeoutMillis = 20 * 1000;
    }
}
