// Stand-in for Flutter's engine (a host program): hands the host Activity to an ActivityAware plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
