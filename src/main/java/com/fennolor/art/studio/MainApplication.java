package com.fennolor.art.studio;

import android.app.Application;

public class MainApplication extends Application {
}
