/*
 * Carries a cancel request across a Binder boundary. The side that owns a
 * SessionManager.Cancellable wraps it in this object and parcels it, which writes the object
 * itself as a strong binder. The receiving side gets a proxy that holds that binder in remote.
 * Calling cancel on the proxy sends a one-way transaction, and onTransact in the owning process
 * turns it into cancellable.cancel().
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

class RemoteCancel extends Binder implements IRemoteCancel, Parcelable {

    /**
     * Set only on proxies, by readFromParcel or asInterface; null means this instance is the local
     * Binder itself.
     */
    private IBinder remote;

    private SessionManager.Cancellable cancellable;

    public static final Parcelable.Creator<RemoteCancel> CREATOR = new Creator<RemoteCancel>() {
        @Override
        public RemoteCancel[] newArray(int size) {
            return new RemoteCancel[size];
        }

        @Override
        public RemoteCancel createFromParcel(Parcel in) {
            RemoteCancel remoteCancel = new RemoteCancel();
            remoteCancel.readFromParcel(in);

            return remoteCancel;
        }
    };

    public RemoteCancel(SessionManager.Cancellable cancellable) {
        this();

        this.cancellable = cancellable;
    }

    private RemoteCancel() {
        // Registers this object under the descriptor, so queryLocalInterface in asInterface
        // returns it directly when the binder lives in the same process.
        attachInterface(this, "IRemoteCancel");
    }

    public IBinder asBinder() {
        if (remote != null) {
            return remote;
        } else {
            return this;
        }
    }

    public static IRemoteCancel asInterface(IBinder b) {
        if (b == null) {
            return null;
        }
        IRemoteCancel interf_;
        interf_ = (IRemoteCancel)b.queryLocalInterface("IRemoteCancel");
        if (interf_ != null) {
            return interf_;
        }
        // A binder from another process is wrapped in a proxy whose remote receives the calls.
        RemoteCancel remoteCancel = new RemoteCancel();
        remoteCancel.remote = b;
        return remoteCancel;
    }

    public void cancel() throws RemoteException {
        IBinder sendTo_;

        sendTo_ = asBinder();

        Parcel data = Parcel.obtain();

        // One-way with an empty parcel and no reply, so the caller neither waits nor learns
        // whether the cancel ran; on a local instance the transaction reaches its own onTransact.
        sendTo_.transact(FIRST_CALL_TRANSACTION, data , null, IBinder.FLAG_ONEWAY);

        data.recycle ();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
       switch (code) {
           case FIRST_CALL_TRANSACTION: {
               // Runs in the process that built the object with a Cancellable.
               cancellable.cancel();
               return true;
           }

           default:
               return super.onTransact(code, data, reply, flags);
       }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStrongBinder(this);
    }

    private void readFromParcel(Parcel in) {
        remote = in.readStrongBinder();
    }
}
