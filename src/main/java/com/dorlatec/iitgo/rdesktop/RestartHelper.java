/*
 * Lets one process ask another whether it is alive, get its process id, or kill it, over Binder. A
 * locally created RestartHelper builds a Stub on its first asBinder call. writeToParcel sends that
 * Stub's binder with an interface token, and createFromParcel on the other side checks the token
 * and keeps the binder in remote. isAlive, getPid and kill each send transaction code
 * FIRST_CALL_TRANSACTION plus 0, 1 or 2, and Stub.onTransact answers with values from its own
 * process.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

class RestartHelper implements IRestartHelper, Parcelable {
    public static String PREF_RESTART_HELPER = "com.dorlatec.iitgo.restartHelper";

    /**
     * Either the local Stub created by asBinder or the binder read from a parcel.
     */
    private IBinder remote;

    public boolean isAlive() {
        IBinder sendTo_ = asBinder();
        boolean result = false;
        // Zero flags make the transaction synchronous, so the reply is read only after the other
        // side has written it.
        int shouldNotWait_ = 0;


        Parcel givenData_ = Parcel.obtain();
        Parcel gotData_ = Parcel.obtain();


        try {
            sendTo_.transact(IBinder.FIRST_CALL_TRANSACTION, givenData_, gotData_, shouldNotWait_);
            // Any non-zero int counts as alive; if the transaction throws, result stays false, so
            // an unreachable process reads as not alive.
            result = gotData_.readInt() != 0;
        }catch (RemoteException e) {
        }



        gotData_.recycle();
        givenData_.recycle();


        return result;
    }

    public int getPid() {
        IBinder sendTo_ = asBinder();
        // Stays -1 when the transaction throws.
        int result = -1;
        int shouldNotWait_ = 0;


        Parcel givenData_ = Parcel.obtain();
        Parcel gotData_ = Parcel.obtain();


        try {
            sendTo_.transact(IBinder.FIRST_CALL_TRANSACTION + 1, givenData_, gotData_, shouldNotWait_);
            result = gotData_.readInt();

        }catch (RemoteException e) {
        }


        gotData_.recycle();
        givenData_.recycle();

        return result;
    }

    public void kill() {
        IBinder sendTo_ = asBinder();
        // One-way, because the target kills itself and could not reply; the reply parcel is never
        // read.
        int shouldNotWait_ = IBinder.FLAG_ONEWAY;

        Parcel givenData_ = Parcel.obtain();
        Parcel gotData_ = Parcel.obtain();

        try {
            sendTo_.transact(IBinder.FIRST_CALL_TRANSACTION + 2, givenData_, gotData_, shouldNotWait_);

        }catch (RemoteException e) {
        }

        gotData_.recycle();
        givenData_.recycle();
    }

    public IBinder asBinder() {
        if (remote == null) {
            // The first call on a locally created helper makes the Stub; later calls and parceling
            // reuse it, so every peer addresses the same Stub in this process.
            remote = new Stub();
        }
        return remote;
    }

    public static final Parcelable.Creator<RestartHelper> CREATOR = new Creator<RestartHelper>() {
        public RestartHelper[] newArray(int size) {
            return new RestartHelper[size];
        }

        public RestartHelper createFromParcel(Parcel in) {
            RestartHelper restartHelper = new RestartHelper();
            restartHelper.readFromParcel(in);

            return restartHelper;
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        Log.v("finish","writing to parcel");

        IBinder binder_ = asBinder();

        // readFromParcel calls enforceInterface with the same descriptor, so the token must come
        // first and the binder second.
        parcel.writeInterfaceToken("IRestartHelper");
        parcel.writeStrongBinder(binder_);
    }

    private void readFromParcel(Parcel in) {
        Log.v("finish","reading from parcel");
        in.enforceInterface("IRestartHelper");
        remote = in.readStrongBinder();
    }

    /**
     * Lives in the process that created it, so its answers always describe that process.
     */
    static class Stub extends Binder {
        private IRestartHelper local = new IRestartHelper() {
            public IBinder asBinder() {
                return Stub.this;
            }

            @Override
            public int getPid() {
                return Process.myPid();
            }

            @Override
            public void kill() {
                Process.killProcess(Process.myPid());
            }

            @Override
            public boolean isAlive() {
                return true;
            }
        };

        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case FIRST_CALL_TRANSACTION: {
                    // reply is null for one-way calls, so the result is written only when a caller
                    // waits for it.
                    if (reply != null) {
                        reply.writeInt(local.isAlive() ? 1 : 0);
                    }
                    return true;
                }
                case FIRST_CALL_TRANSACTION + 1: {
                    if (reply != null) {
                        reply.writeInt(local.getPid());
                    }
                    return true;
                }
                case FIRST_CALL_TRANSACTION + 2: {
                    // Kills the process that hosts the Stub, which is the one that parceled the
                    // helper.
                    local.kill();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }


    }
}
