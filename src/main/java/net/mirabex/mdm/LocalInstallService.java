/*
 * Serves a bound Binder that answers two raw transaction codes under a fixed interface name: a
 * status query and an install request. Each call asks LocalInstall whether the calling uid is
 * refused, and it does that check and all later work with the caller's identity cleared. Each
 * reply starts with an int flag, 1 on success and 0 on refusal or failure.
 */
package net.mirabex.mdm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public final class LocalInstallService extends Service {
    private final Binder binder = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes go to the default Binder handling.
            if (code != LocalInstallCore.TX_HELLO && code != LocalInstallCore.TX_INSTALL) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(LocalInstallCore.DESCRIPTOR);
            int uid = Binder.getCallingUid();
            // The identity is cleared so that LocalInstall runs as this app, and the finally block
            // restores it even if reading the parcel throws.
            long token = Binder.clearCallingIdentity();
            try {
                String refusal = LocalInstall.callerRefusal(LocalInstallService.this, uid);
                // TX_HELLO reports status; TX_INSTALL starts an install.
                if (code == LocalInstallCore.TX_HELLO) {
                    // The status call's int argument is read but not used.
                    data.readInt();
                    if (refusal != null) {
                        reply.writeInt(0); reply.writeInt(0); reply.writeString(refusal); reply.writeInt(0);
                    } else {
                        reply.writeInt(1); reply.writeInt(LocalInstallCore.API);
                        reply.writeString(LocalInstall.version(LocalInstallService.this));
                        reply.writeInt(LocalInstall.deviceOwner(LocalInstallService.this) ? 1 : 0);
                    }
                    return true;
                }
                // All arguments are read before the refusal is acted on, so a refused call still
                // closes its file descriptor.
                String req = data.readString(), pkg = data.readString();
                long expectedVersionCode = data.readLong();
                String expectedSha256 = data.readString(), expectedSigner = data.readString();
                // A nonzero int marks a descriptor in the parcel; zero leaves apk null.
                ParcelFileDescriptor apk = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                IBinder callback = data.readStrongBinder();
                if (refusal != null) {
                    LocalInstall.closeQuietly(apk); reply.writeInt(0); reply.writeString(refusal);
                    return true;
                }
                String error = LocalInstall.start(LocalInstallService.this, req, pkg, expectedVersionCode, expectedSha256, expectedSigner, apk, callback);
                // A null result from start means success.
                reply.writeInt(error == null ? 1 : 0); reply.writeString(error == null ? "Installing\u2026" : error);
            } finally { Binder.restoreCallingIdentity(token); }
            return true;
        }
    };

    @Override public IBinder onBind(Intent intent) { return binder; }
}
