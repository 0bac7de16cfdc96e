package com.dortario.burungnuri;

/**
 * Stand-in for the push-notification service's application class, which the app's Application
 * extends. The service itself is not part of this build.
 */
public class AirBopApplication extends android.app.Application {
}
