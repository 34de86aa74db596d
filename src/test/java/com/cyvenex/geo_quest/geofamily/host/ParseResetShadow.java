/*
 * Shadows Parse.enableLocalDatastore so that every call first runs reset and only then the real
 * SDK method. The same reset is Robolectric's resetter, run after each test. reset reaches the
 * SDK's private static destroy by reflection.
 */
package com.cyvenex.geo_quest.geofamily.host;

import android.content.Context;

import com.parse.Parse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Each test starts the app anew in one JVM, while the Parse SDK keeps its set-up in static
 * fields: when the app sets the SDK up, and after each test, what an earlier start left is taken
 * down, as a new process would find it.
 */
@Implements(Parse.class)
public class ParseResetShadow {

    @Implementation
    protected static void enableLocalDatastore(Context context) throws Exception {
        reset();
        // directlyOn runs Parse's own code and not this shadow, so the call does not come back
        // here.
        Shadow.directlyOn(Parse.class, "enableLocalDatastore", ClassParameter.from(Context.class, context));
    }

    @Resetter
    public static void reset() throws Exception {
        java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
        // destroy is not public, so access is opened before invoking it.
        destroy.setAccessible(true);
        try {
            destroy.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException halfSetUp) {
            // a queue that was never started fails to stop; it is dropped, so a second call
            // takes down the rest
            destroy.invoke(null);
        }
    }
}
