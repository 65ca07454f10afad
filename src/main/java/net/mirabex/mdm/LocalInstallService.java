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
            if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
            data.enforceInterface("net.mirabex.mdm.ILocalInstall");
            int uid = Binder.getCallingUid();
            // The identity is cleared so that LocalInstall runs as this app, and the finally block
            // restores it even if reading the parcel throws.
            long token = Binder.clearCallingIdentity();
            try {
                String refusal = LocalInstall.callerRefusal(LocalInstallService.this, uid);
                // Code 1 reports status; code 2 starts an install.
                if (code == 1) {
                    // The status call's int argument is read but not used.
                    data.readInt();
                    if (refusal != null) {
                        reply.writeInt(0); reply.writeInt(0); reply.writeString(refusal); reply.writeInt(0);
                    } else {
                        reply.writeInt(1); reply.writeInt(1);
                        reply.writeString(LocalInstall.version(LocalInstallService.this));
                        reply.writeInt(LocalInstall.deviceOwner(LocalInstallService.this) ? 1 : 0);
                    }
                    return true;
                }
                // All arguments are read before the refusal is acted on, so a refused call still
                // closes its file descriptor.
                String id = data.readString(), name = data.readString();
                long length = data.readLong();
                String sha = data.readString(), token2 = data.readString();
                // A nonzero int marks a descriptor in the parcel; zero leaves apk null.
                ParcelFileDescriptor apk = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                IBinder callback = data.readStrongBinder();
                if (refusal != null) {
                    LocalInstall.closeQuietly(apk); reply.writeInt(0); reply.writeString(refusal);
                    return true;
                }
                String error = LocalInstall.start(LocalInstallService.this, id, name, length, sha, token2, apk, callback);
                // A null result from start means success.
                reply.writeInt(error == null ? 1 : 0); reply.writeString(error == null ? "Installing\u2026" : error);
            } finally { Binder.restoreCallingIdentity(token); }
            return true;
        }
    };

    @Override public IBinder onBind(Intent intent) { return binder; }
}
