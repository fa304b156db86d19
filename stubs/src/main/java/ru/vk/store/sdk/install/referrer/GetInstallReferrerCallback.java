// Stand-in for the RuStore store app's AIDL callback (another app on the device, not served here):
// the store answers with a JSON text or an error code and message.
package ru.vk.store.sdk.install.referrer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GetInstallReferrerCallback extends IInterface {

    void onSuccess(String jsonReferrer) throws RemoteException;

    void onError(int errorCode, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements GetInstallReferrerCallback {
        static final String DESCRIPTOR = "ru.vk.store.sdk.install.referrer.GetInstallReferrerCallback";
        static final int TRANSACTION_ON_SUCCESS = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_ON_ERROR = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GetInstallReferrerCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof GetInstallReferrerCallback ? (GetInstallReferrerCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_ON_SUCCESS) {
                data.enforceInterface(DESCRIPTOR);
                onSuccess(data.readString());
                return true;
            }
            if (code == TRANSACTION_ON_ERROR) {
                data.enforceInterface(DESCRIPTOR);
                onError(data.readInt(), data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements GetInstallReferrerCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(String jsonReferrer) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(jsonReferrer);
                    remote.transact(TRANSACTION_ON_SUCCESS, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    remote.transact(TRANSACTION_ON_ERROR, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
