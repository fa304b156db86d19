// Stand-in for the RuStore store app's AIDL referrer service (another app on the device, not served
// here): bound with the action ru.vk.store.sdk.install.referrer.InstallReferrerProvider; it answers
// the install referrer and the advertising info of an app as JSON through the callback. A run or test
// registers its own Stub for the store's component and answers what it was given.
package ru.vk.store.sdk.install.referrer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerProvider extends IInterface {

    void getInstallReferrer(String applicationId, GetInstallReferrerCallback callback) throws RemoteException;

    void getAdvInfo(String applicationId, GetInstallReferrerCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements InstallReferrerProvider {
        static final String DESCRIPTOR = "ru.vk.store.sdk.install.referrer.InstallReferrerProvider";
        static final int TRANSACTION_GET_INSTALL_REFERRER = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_GET_ADV_INFO = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InstallReferrerProvider asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof InstallReferrerProvider ? (InstallReferrerProvider) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_GET_INSTALL_REFERRER && code != TRANSACTION_GET_ADV_INFO) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String applicationId = data.readString();
            GetInstallReferrerCallback callback = GetInstallReferrerCallback.Stub.asInterface(data.readStrongBinder());
            if (code == TRANSACTION_GET_INSTALL_REFERRER) {
                getInstallReferrer(applicationId, callback);
            } else {
                getAdvInfo(applicationId, callback);
            }
            return true;
        }

        private static class Proxy implements InstallReferrerProvider {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getInstallReferrer(String applicationId, GetInstallReferrerCallback callback) throws RemoteException {
                call(TRANSACTION_GET_INSTALL_REFERRER, applicationId, callback);
            }

            @Override
            public void getAdvInfo(String applicationId, GetInstallReferrerCallback callback) throws RemoteException {
                call(TRANSACTION_GET_ADV_INFO, applicationId, callback);
            }

            private void call(int code, String applicationId, GetInstallReferrerCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(applicationId);
                    data.writeStrongBinder(callback.asBinder());
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
