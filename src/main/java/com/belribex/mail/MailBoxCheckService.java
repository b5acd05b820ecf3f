/*
 * An Android Service whose onBind returns null. It overrides no other lifecycle methods.
 */
package com.belribex.mail;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MailBoxCheckService extends Service
{

    public MailBoxCheckService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
