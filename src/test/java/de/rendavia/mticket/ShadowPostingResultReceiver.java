package de.rendavia.mticket;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ResultReceiver.send as Android runs it: on the receiver's handler when it has one. Robolectric's
 * own shadow calls onReceiveResult on the sender's thread, so a service's pool thread would touch
 * the screens that receive its results.
 */
@Implements(ResultReceiver.class)
public class ShadowPostingResultReceiver {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // The handler the receiver was created with. Without one, Android calls onReceiveResult on
        // the sender's thread too.
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler == null) {
            receive.run();
        } else {
            // Posted to the receiver's looper. On the main looper it runs when ShopHost idles that
            // looper.
            handler.post(receive);
        }
    }
}
