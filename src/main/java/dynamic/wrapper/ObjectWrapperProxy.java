/*
 * Proxy for a binder with no local ObjectWrapper, tagged with the Stub's descriptor.
 */
package dynamic.wrapper;

import android.os.IBinder;

public final class ObjectWrapperProxy extends com.google.android.gms.internal.common.zza implements ObjectWrapper {
   public ObjectWrapperProxy(IBinder iBinder) {
      super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
   }
}
