/*
 * Binds to the advertising id service and waits on a queue for its binder. It then makes two raw
 * binder calls, one for the id and one for the limit-ad-tracking flag, and unbinds. Each call
 * writes the interface token and checks the reply for a remote exception before reading the
 * result. The caller waits at most ten seconds for the connection.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising id straight from the Google Play services binder (no Play services library).
 * Blocks while binding, so it must run off the main thread; throws IOException where the service is missing.
 */
public class AdvertisingIdClient {
    /**
     * The action, package and token must match what the service declares; the transaction codes
     * select the remote method.
     */
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING = 2;
    /**
     * The longest wait for the service connection.
     */
    private static final long BIND_TIMEOUT_SECONDS = 10;

    /**
     * An immutable pair of the id and its limit-ad-tracking flag.
     */
    public static class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws IOException, RemoteException, InterruptedException {
        // Connection callbacks arrive on the main thread, so waiting there for the binder would
        // never receive it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo cannot be called on the main thread");
        }
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // Checked first, so a missing service fails at once with IOException instead of a bind
        // that never connects.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            throw new IOException("Google advertising id service not available");
        }
        // Hands the binder from the callback to the waiting thread.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder is dropped, so the caller waits until the timeout.
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google advertising id service cannot be bound");
        }
        try {
            // Returns null after ten seconds without a connection.
            IBinder binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google advertising id service did not connect");
            }
            // Reads the id first, then the flag, over the same binder.
            return new AdInfo(readId(binder), readLimitAdTracking(binder));
        } finally {
            // Unbinds on success, timeout and remote failure alike.
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Rethrows an exception the service wrote into the reply.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels come from a pool and are returned to it here.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            data.writeInt(1); // the answer to assume: limited
            binder.transact(TRANSACTION_IS_LIMIT_AD_TRACKING, data, reply, 0);
            reply.readException();
            // Any non-zero int means tracking is limited.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
