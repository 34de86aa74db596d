package com.cyvenex.geo_quest.geofamily.host;

import com.parse.Parse;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Each test starts the app anew in one JVM, while the Parse SDK keeps its set-up in static
 * fields: after each test, the SDK is taken down as a new process would find it.
 */
@Implements(Parse.class)
public class ParseResetShadow {

    @Resetter
    public static void reset() throws Exception {
        java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
