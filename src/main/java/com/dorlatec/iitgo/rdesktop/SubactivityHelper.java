/*
 * Lets a callback cross processes as a Parcelable. The original keeps the listener and lazily
 * creates a local Binder Stub. writeToParcel sends that binder with an interface token. A copy
 * rebuilt through CREATOR holds the received binder and no listener. Calling subactivityFinished
 * on the copy sends transaction code 1 carrying the result code, and the original's Stub passes it
 * to the listener.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

class SubactivityHelper implements ISubactivityHelper, Parcelable {

    public interface OnSubactivityFinished {
        void onSubactivityFinished(int resultCode);
    }

    private OnSubactivityFinished listener;
    private IBinder remote;

    public SubactivityHelper(OnSubactivityFinished listener) {
        this.listener = listener;
    }

    /**
     * Uses a one-way transact, so the call returns without waiting, and a RemoteException such as
     * a dead remote is ignored.
     */
    public void subactivityFinished(int resultCode) {

        IBinder service = this.asBinder();

        Parcel arg = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        arg.writeInt(resultCode);

        try {
            service.transact(1, arg, reply, IBinder.FLAG_ONEWAY);
        } catch (RemoteException error) {
        }

        reply.recycle();
        arg.recycle();
    }

    /**
     * On the original this creates the Stub once; on a parcelled copy remote already holds the
     * received binder, so it is returned.
     */
    public IBinder asBinder() {

        if (remote == null)
            remote = new Stub();

        return remote;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {

        IBinder obj = asBinder();

        // The token must match the string that readFromParcel enforces, or the receiving side
        // throws.
        out.writeInterfaceToken("ISubactivityHelper");
        out.writeStrongBinder(obj);
    }

    private void readFromParcel(Parcel in) {

        in.enforceInterface("ISubactivityHelper");
        remote = in.readStrongBinder();
    }

    public static final Creator<SubactivityHelper> CREATOR =
            new Creator<SubactivityHelper>() {

                public SubactivityHelper[] newArray(int size) {
                    return new SubactivityHelper[size];
                }

                public SubactivityHelper createFromParcel(Parcel in) {
                    return new SubactivityHelper(in);
                }
            };

    private SubactivityHelper(Parcel in) {
        this.readFromParcel(in);
    }

    class Stub extends Binder {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Code 1 is the only transaction handled; others go to Binder's default handling.
            if (code == 1) {
                if (data != null) {
                    int resultCode = data.readInt();

                    if (listener != null)
                        listener.onSubactivityFinished(resultCode);

                }
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }
    }

}
