/*
 * Stand-in for the AirBop push SDK's application base class, which can't be had here.
 * It only has to be an Application that AndromoApplication can extend; it registers for no push.
 */
package com.mellazo.qsas.s3rawy;

import android.app.Application;

public class AirBopApplication extends Application {
}
