/*
 * Forwards event logging, user properties and the measurement on/off switch to the s2_2 object
 * given at construction, passing arguments through unchanged; setUserProperty also passes a fixed
 * true.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.s2_2;

public class AnalyticsEventLogger {

  private final s2_2 logger;

  public AnalyticsEventLogger(s2_2 logger) {
    this.logger = logger;
  }

  public void logEvent(String eventName, String paramName, Bundle value) {
    logger.F(eventName, paramName, value);
  }

  public void setUserProperty(String name, String value, Object context) {
    logger.e(name, value, context, true);
  }

  public final void setMeasurementEnabled(boolean enabled) {
    logger.d(enabled);
  }
}
