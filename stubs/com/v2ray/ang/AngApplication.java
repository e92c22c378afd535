// Stand-in for the V2Ray library's AngApplication: the application base class the app extends.
package com.v2ray.ang;

import android.app.Application;

public class AngApplication extends Application {
}
