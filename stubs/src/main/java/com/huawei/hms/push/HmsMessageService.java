// Stand-in for Huawei Push Kit's HmsMessageService (com.huawei.hms:push is not served here).
// Push Kit hands a message or a new token to the service; a run or test does that by calling
// onMessageReceived / onNewToken on the service.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
