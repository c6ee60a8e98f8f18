/*
 * Carries four download callbacks from the download service to a client through a Binder, across
 * processes. On the calling side the Proxy packs each call into a Parcel in a fixed layout and
 * transacts it. On the receiving side Stub.onTransact unpacks the same layout and dispatches to
 * the abstract methods the client implements. Both sides depend on the shared descriptor, the four
 * call codes and the exact order of written values, so changing any of them means rebuilding both
 * ends together.
 */
package com.cydara.nexdownload.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;

/**
 * Callback interface that the download service calls on its registered client, in the style of
 * IDownloadServerInterface.
 */
public interface IDownloadInterface extends IInterface {
    /**
     * Binder stub for the client. DownloadManager extends it; the service gets an implementation
     * from asInterface(). The Proxy and onTransact keep the same call codes and write/read order.
     */
    public static abstract class Stub extends Binder implements IDownloadInterface {
        /**
         * Written as the interface token of every call and checked by enforceInterface;
         * asInterface also uses it to look up a local object.
         */
        private static final String DESCRIPTOR = "com.cydara.nexdownload.client.IDownloadInterface";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION. onTransact treats the range
         * from the first to the last as its own, so a new code has to keep the range contiguous.
         */
        static final int TRANSACTION_onDownloadStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDownloadError = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDownloadComplete = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, and
            // callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Service-side view of a client in another process. Each call packs the info (marker int,
         * then the parcelable) and its values, and makes a blocking transact().
         */
        private static class Proxy implements IDownloadInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            private void call(int code, NxbOfflinePlaybackInfo info, int intValue, double doubleValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A leading 1 or 0 tells the reader whether a parcelable follows, so a null
                    // info arrives as null.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The int and the double are always written, with 0 where a callback has no
                    // such value, so every call has the same layout.
                    data.writeInt(intValue);
                    data.writeDouble(doubleValue);
                    // Flags 0 make this a two-way call that blocks until the receiving onTransact
                    // returns.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Runs even when transact throws, returning both parcels to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDownloadStart(NxbOfflinePlaybackInfo info, int state) throws RemoteException {
                call(TRANSACTION_onDownloadStart, info, state, 0);
            }

            public void onDownloadError(NxbOfflinePlaybackInfo info, int errorCode) throws RemoteException {
                call(TRANSACTION_onDownloadError, info, errorCode, 0);
            }

            public void onDownloadProgress(NxbOfflinePlaybackInfo info, int newPercent, double storeLength) throws RemoteException {
                call(TRANSACTION_onDownloadProgress, info, newPercent, storeLength);
            }

            public void onDownloadComplete(NxbOfflinePlaybackInfo info, double storeLength) throws RemoteException {
                call(TRANSACTION_onDownloadComplete, info, 0, storeLength);
            }
        }

        /**
         * The local object itself in the same process, otherwise a Proxy; null for a null binder.
         */
        public static IDownloadInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDownloadInterface) {
                return (IDownloadInterface) local;
            }
            return new IDownloadInterface.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The standard descriptor query is answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the four go to Binder's default handling.
            if (code < TRANSACTION_onDownloadStart || code > TRANSACTION_onDownloadComplete) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            NxbOfflinePlaybackInfo info = null;
            // Reads back in the writer's order: marker, optional info, int, then double. Reading
            // in any other order would misparse every later field.
            if (0 != data.readInt()) {
                info = NxbOfflinePlaybackInfo.CREATOR.createFromParcel(data);
            }
            int intValue = data.readInt();
            double doubleValue = data.readDouble();
            if (code == TRANSACTION_onDownloadStart) {
                onDownloadStart(info, intValue);
            } else if (code == TRANSACTION_onDownloadError) {
                onDownloadError(info, intValue);
            } else if (code == TRANSACTION_onDownloadProgress) {
                onDownloadProgress(info, intValue, doubleValue);
            } else {
                // Only the complete code reaches this branch, since the range check above admits
                // just four codes; the int read for it goes unused.
                onDownloadComplete(info, doubleValue);
            }
            reply.writeNoException();
            return true;
        }
    }

    /**
     * state: 0 started, 2 resumed, 4 pending.
     */
    public void onDownloadStart(NxbOfflinePlaybackInfo info, int state) throws RemoteException;

    public void onDownloadError(NxbOfflinePlaybackInfo info, int errorCode) throws RemoteException;

    public void onDownloadProgress(NxbOfflinePlaybackInfo info, int newPercent, double storeLength) throws RemoteException;

    public void onDownloadComplete(NxbOfflinePlaybackInfo info, double storeLength) throws RemoteException;
}
