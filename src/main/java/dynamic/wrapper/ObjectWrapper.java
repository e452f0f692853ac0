/*
 * Binder interface for the IObjectWrapper descriptor; Stub turns a raw IBinder into one, giving
 * null for a null binder.
 */
package dynamic.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {

   abstract class Stub extends zzb implements ObjectWrapper {

      public Stub() {
         super("com.google.android.gms.dynamic.IObjectWrapper");
      }

      // Returns the local implementation when available, otherwise a remote proxy.
      public static ObjectWrapper asInterface(IBinder iBinder) {
         if(iBinder == null) {
            return null;
         } else {
            // The descriptor must match the one the Stub constructor registers, or local objects
            // would come back as proxies.
            IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iInterface instanceof ObjectWrapper) {
               return (ObjectWrapper)iInterface;
            } else {
               return new ObjectWrapperProxy(iBinder);
            }
         }
      }
   }
}
