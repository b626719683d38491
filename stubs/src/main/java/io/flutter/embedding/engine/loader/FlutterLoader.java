// Stand-in for Flutter's engine (a host program): resolves a Dart asset name to its key in the app's assets.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    /** A Flutter app bundles its Dart assets under this folder of the Android assets. */
    private static final String FLUTTER_ASSETS_DIR = "flutter_assets";

    public String getLookupKeyForAsset(String asset) {
        return FLUTTER_ASSETS_DIR + "/" + asset;
    }
}
