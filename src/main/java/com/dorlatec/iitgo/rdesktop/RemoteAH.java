/*
 * Hand-written Binder proxy and stub for IRemoteAH in one class. A local instance wraps an
 * ActivityHolder and answers transaction codes FIRST_CALL_TRANSACTION+0 and +1 by calling it,
 * while asInterface or unparceling yields a proxy whose remote binder carries the same calls from
 * another process. Parcelling writes the interface token and this binder, and createFromParcel
 * reads them back into a proxy.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

class RemoteAH extends Binder implements IRemoteAH, Parcelable {

    public static final Parcelable.Creator<RemoteAH> CREATOR = new Parcelable.Creator<RemoteAH>() {
        public RemoteAH[] newArray(int size)
        {
            return new RemoteAH[size];
        }

        public RemoteAH createFromParcel(Parcel source)
        {
            RemoteAH result = new RemoteAH();
            result.readFromParcel(source);
            return result;
        }
    };
    private IBinder remote;
    private ActivityHolder activityHolder;

    public RemoteAH(ActivityHolder activityHolder) {
        this();
        this.activityHolder = activityHolder;
    }

    private RemoteAH() {
        attachInterface(this, "IRemoteAH");
    }

    /**
     * Proxies return the remote binder, so setInBackground and getFeaturesMask send to it; a local
     * instance transacts on itself.
     */
    @Override
    public IBinder asBinder() {
        if (remote != null) {
            return remote;
        }
        return this;
    }

    /**
     * Returns the local object when obj lives in this process, otherwise wraps it in a proxy; null
     * gives null.
     */
    static public IRemoteAH asInterface(IBinder obj)
    {
        if ((obj == null)) {
            return null;
        }

        IInterface iInterface = obj.queryLocalInterface("IRemoteAH");
        if (iInterface != null) {
            return (IRemoteAH)iInterface;
        }
        RemoteAH result = new RemoteAH();
        result.remote = obj;
        return result;
    }

    /**
     * One-way call: the int 1 or 0 is sent and no reply is awaited, so _reply stays empty.
     */
    public void setInBackground(boolean inBackground) throws RemoteException {
        IBinder remote = asBinder();
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        _data.writeInt(inBackground ? 1 : 0);
        remote.transact(IBinder.FIRST_CALL_TRANSACTION + 0, _data, _reply, IBinder.FLAG_ONEWAY);
        _data.recycle();
        _reply.recycle();
    }

    /**
     * Synchronous call; the reply holds only the mask int written by onTransact, with no exception
     * header.
     */
    public int getFeaturesMask() throws RemoteException {
        IBinder remote = asBinder();
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int result;
        remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
        result = _reply.readInt();
        _data.recycle();
        _reply.recycle();
        return result;
    }

    /**
     * Codes must match the two proxy methods; unknown codes go to Binder's default handling.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case IBinder.FIRST_CALL_TRANSACTION + 0:
                boolean inBackground = data.readInt() != 0;
                activityHolder.setInBackground(inBackground);
                return true;
            case IBinder.FIRST_CALL_TRANSACTION + 1:
                int mask = activityHolder.getFeaturesMask();
                reply.writeInt(mask);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInterfaceToken("IRemoteAH");
        dest.writeStrongBinder(this);
    }

    /**
     * enforceInterface rejects the parcel if its token differs from the one writeToParcel wrote.
     */
    private void readFromParcel(Parcel in)
    {
        in.enforceInterface("IRemoteAH");
        this.remote = in.readStrongBinder();
    }
}
