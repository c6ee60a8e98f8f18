/*
 * Defines a Binder contract for driving a download service from another process, written in the
 * usual AIDL stub-and-proxy shape. A client gets an IDownloadServerInterface from asInterface: in
 * the same process that is the service's own Stub, otherwise a Proxy. The Proxy writes each call's
 * arguments into a Parcel, sends it with transact, and rethrows any server exception via
 * readException. On the service side, onTransact picks the case by transaction code, reads the
 * arguments in the same order, calls the abstract method that a Stub subclass implements, and
 * writes the reply. Both sides must agree on codes, argument order, and the int 1/0 flag that
 * comes before each nullable Parcelable.
 */
package com.cydara.nexdownload.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cydara.nexdownload.DownloadConfig;
import com.cydara.nexdownload.client.IDownloadInterface;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;

/**
 * Download Server interface that allow remote client bind to the service
 */
public interface IDownloadServerInterface extends IInterface {
    public static abstract class Stub extends Binder implements IDownloadServerInterface {
        /**
         * Interface token that every Proxy call writes first and that onTransact checks with
         * enforceInterface; if the two ends disagree on this string, the server side throws
         * instead of reading arguments from a foreign parcel.
         */
        private static final String DESCRIPTOR = "com.cydara.nexdownload.server.IDownloadServerInterface";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, for example startDownload is
         * FIRST_CALL_TRANSACTION + 2; the Proxy methods and the onTransact switch share these
         * constants, so renumbering one side only would run the wrong case.
         */
        static final int TRANSACTION_registerClient = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterClient = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startDownload = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_stopDownload = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_removePending = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_stopAllDownload = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_resumeAllDownload = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getDownloadStatus = (IBinder.FIRST_CALL_TRANSACTION + 7);

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements IDownloadServerInterface {
            /**
             * Binder of the service in the other process; every Proxy method goes through transact
             * on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDownloadServerInterface.Stub.DESCRIPTOR;
            }

            public void registerClient(IDownloadInterface downloadServiceAidlObj) throws RemoteException {
                // Both parcels come from a pool, and the finally block recycles them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    // A null client is sent as a null binder, and
                    // IDownloadInterface.Stub.asInterface then hands null to the server's
                    // registerClient.
                    data.writeStrongBinder(downloadServiceAidlObj != null ? downloadServiceAidlObj.asBinder() : null);
                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_registerClient, data, reply, 0);
                    // Rethrows an exception the server recorded in the reply; on success it only
                    // consumes the header written by writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterClient() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_unregisterClient, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startDownload(NxbOfflinePlaybackInfo nxbPlaybackInfo, DownloadConfig downloadConfig, String adTag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    
                    if(nxbPlaybackInfo !=null) {
                        // The flag tells onTransact whether a parcel body follows, so a null
                        // argument costs just the int 0 and arrives as null on the server.
                        data.writeInt(1);
                        nxbPlaybackInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    
                    if(downloadConfig !=null) {
                        data.writeInt(1);
                        downloadConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    
                    // adTag goes last. onTransact reads playback info, config and then this
                    // string, so the three must stay in this order.
                    data.writeString(adTag);

                    // Flags 0 make the call synchronous, so this blocks until the service's
                    // onTransact has returned.
                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_startDownload, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopDownload(NxbInfo nxbInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    
                    // Same 1/0 flag scheme as startDownload, matched by the NxbInfo read in the
                    // stopDownload case of onTransact.
                    if(nxbInfo!=null) {
                        data.writeInt(1);
                        nxbInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_stopDownload, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            public void removePending(NxbInfo nxbInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    
                    if (nxbInfo!= null) {
                        data.writeInt(1);
                        nxbInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_removePending, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            public void stopAllDownload(boolean hasPauseAll) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    // The boolean travels as an int; the server treats any nonzero value as true.
                    data.writeInt(hasPauseAll ? 1 : 0 );
                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_stopAllDownload, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public void resumeAllDownload() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_resumeAllDownload, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public int getDownloadStatus(NxbInfo nxbInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IDownloadServerInterface.Stub.DESCRIPTOR);
                    
                    // Same flag scheme, read back in the getDownloadStatus case of onTransact.
                    if (nxbInfo!= null) {
                        data.writeInt(1);
                        nxbInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(IDownloadServerInterface.Stub.TRANSACTION_getDownloadStatus, data, reply, 0);

                    // The order has to match the server side, which writes the exception header
                    // and then the status; if the server threw, readException throws and readInt
                    // is never reached.
                    reply.readException();
                    
                    return reply.readInt();
                    
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
        }

        /**
         * A null binder gives null. A binder in this process that answers to DESCRIPTOR is
         * returned as itself, so calls become plain method calls with no parceling. Any other
         * binder is wrapped in a new Proxy.
         */
        public static IDownloadServerInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);

            if (iface != null && iface instanceof IDownloadServerInterface) {
                return (IDownloadServerInterface) iface;
            }

            return new IDownloadServerInterface.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the standard descriptor query so a caller can ask which interface this
            // binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_registerClient: {
                // Reads and checks the token the Proxy wrote first; it has to come before any
                // argument read, because the token sits at the front of the parcel.
                data.enforceInterface(DESCRIPTOR);
                // Turns the received binder back into an IDownloadInterface, either a proxy or the
                // local object, so the service can call the client back.
                this.registerClient(IDownloadInterface.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_unregisterClient: {
                data.enforceInterface(DESCRIPTOR);
                this.unregisterClient();
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_startDownload: {
                data.enforceInterface(DESCRIPTOR);
                
                NxbOfflinePlaybackInfo nxbPlaybackInfo = null;
                // The reads mirror the Proxy writes step by step: flag, optional playback info,
                // flag, optional config, then adTag.
                if (0 != data.readInt()) {
                    nxbPlaybackInfo = NxbOfflinePlaybackInfo.CREATOR.createFromParcel(data);
                }                
                DownloadConfig downloadConfig = null;
                if (0 != data.readInt()) {
                    downloadConfig = DownloadConfig.CREATOR.createFromParcel(data);
                }              
                String adTag = data.readString();
                
                startDownload(nxbPlaybackInfo,downloadConfig,adTag);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_stopDownload: {
                data.enforceInterface(DESCRIPTOR);
                
                NxbInfo nxbInfo = null;
                if (0 != data.readInt()) {
                    nxbInfo = NxbInfo.CREATOR.createFromParcel(data);
                }
                stopDownload(nxbInfo);
                reply.writeNoException();
                return true;
            }
            
            case TRANSACTION_removePending: {
                data.enforceInterface(DESCRIPTOR);
                
                NxbInfo nxbInfo = null;
                // A flag of 0 leaves nxbInfo null, so removePending must cope with a null
                // argument.
                if (0 != data.readInt()) {
                    nxbInfo = NxbInfo.CREATOR.createFromParcel(data);
                }
                removePending(nxbInfo);
                reply.writeNoException();
                return true;
            }
            
            case TRANSACTION_stopAllDownload:{
                data.enforceInterface(DESCRIPTOR);
                
                // Any nonzero int becomes true, not only the 1 that the Proxy writes.
                boolean hasPauseAll = false;
                if(data.readInt() !=0){
                    hasPauseAll = true;
                }
                stopAllDownload(hasPauseAll);
                reply.writeNoException();
                return true;
            }
            
            case TRANSACTION_resumeAllDownload: {
                data.enforceInterface(DESCRIPTOR);
                resumeAllDownload();
                reply.writeNoException();
                return true;
            }
            
            case TRANSACTION_getDownloadStatus: {
                data.enforceInterface(DESCRIPTOR);
                NxbInfo nxbInfo = null;
                if (0 != data.readInt()) {
                    nxbInfo = NxbInfo.CREATOR.createFromParcel(data);
                }
                int status = getDownloadStatus(nxbInfo);
                // The exception header must come before the status, because the Proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            }
            
            
            }
            // Codes that no case matches go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
    
    /**
     * Implemented by the Stub subclass in the service, where it receives the client's callback
     * interface, and by Proxy in remote callers.
     */
    public void registerClient(IDownloadInterface downloadServiceAidlObj) throws RemoteException;

    public void unregisterClient() throws RemoteException;

    /**
     * Any of the three arguments may be null; the flag scheme and writeString carry null across
     * unchanged.
     */
    public void startDownload(NxbOfflinePlaybackInfo nxbOfflinePlaybackInfo, DownloadConfig config,  String adTag) throws RemoteException;
    
    public void stopDownload(NxbInfo nxbInfo) throws RemoteException;

    /**
     * On the wire hasPauseAll is the int 1 or 0.
     */
    public void stopAllDownload(boolean hasPauseAll) throws RemoteException;
    
    public void resumeAllDownload() throws RemoteException;

    public void removePending(NxbInfo nxbInfo) throws RemoteException;
    
    /**
     * Whatever int the implementation returns is written after writeNoException and comes back
     * unchanged to the caller.
     */
    public int getDownloadStatus(NxbInfo nxbInfo) throws RemoteException;
    
}
