package com.gn.intelligentheadset;

import android.content.Context;

import com.gn.intelligentheadset.gninternal.impl.headset.IHSClient;

/**
 * The intelligent headset API an application creates: it binds the IHSManager service and
 * reports to the given listener.
 */
public class IHS extends IHSClient
{
    /**
     * Returned by connect(). The tests see STARTED for a connect made after the service is up.
     */
    public enum ConnectResult { STARTED, ALREADY_ACTIVE, ERROR_MULTIPLE_CONNECTIONS_EXIST, ERROR_NO_INFRASTRUCTURE }

    public enum SoundSource { ASSET }

    public enum SoundFormat { WAVMONO16PCM }

    /**
     * All work is done in IHSClient.
     */
    public IHS(Context context, String apiKey, IHSListener listener)
    {
        super(context, apiKey, listener);
    }
}
