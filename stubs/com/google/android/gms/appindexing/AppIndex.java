/*
 * Stand-in for app indexing's entry point (play-services-appindexing is not served here). API is a
 * real Play services Api for GoogleApiClient.Builder.addApi: its client is a basement GmsClient
 * that binds to the Play services app, which is missing here, so it never connects.
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzj;

public final class AppIndex
{
    /** The id under which the client asks Play services for the service. */
    private static final int SERVICE_ID = 19;

    private static final class Client extends zzj<IInterface>
    {
        // zzj has a member class zzf of its own, so the settings class is named in full here.
        Client (Context context, Looper looper, com.google.android.gms.common.internal.zzf settings, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener)
        {
            super (context, looper, SERVICE_ID, settings, callbacks, listener);
        }

        /** The action that binds the service. */
        @Override
        protected String zzgu ()
        {
            return "com.google.android.gms.appindexing.service.START";
        }

        /** The service's interface descriptor. */
        @Override
        protected String zzgv ()
        {
            return "com.google.android.gms.appindexing.internal.IAppIndexService";
        }

        @Override
        protected IInterface zzW (final IBinder binder)
        {
            return new IInterface ()
            {
                public IBinder asBinder ()
                {
                    return binder;
                }
            };
        }
    }

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions> ("AppIndex.API",
            new Api.zza<Client, Api.ApiOptions.NoOptions> ()
            {
                @Override
                public Client zza (Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener)
                {
                    return new Client (context, looper, settings, callbacks, listener);
                }
            },
            new Api.zzc<Client> ());

    public static final AppIndexApi AppIndexApi = new AppIndexApi ();
}
