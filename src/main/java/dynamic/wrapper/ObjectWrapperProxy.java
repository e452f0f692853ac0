package dynamic.wrapper;

import android.os.IBinder;

/**
 * Uses the same descriptor as ObjectWrapper.Stub so both ends agree on the interface.
 */
public final class ObjectWrapperProxy extends n3.a_2 implements ObjectWrapper {
   public ObjectWrapperProxy(IBinder iBinder) {
      super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
   }
}
