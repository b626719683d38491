/*
 * Connects six handler objects to named Flutter method channels, plus two event channels, when the
 * plugin attaches to an engine, and unregisters them in the same order when it detaches. For each
 * handler that has a setup step, the attach path runs setup first, giving it the application
 * context and, for some, the texture registry or an asset-lookup function. Only then does it
 * register the handler on its channels. The detach path calls the handler's own detach before
 * clearing its channel registrations. Activity lifecycle events go only to the exporter handler.
 */
package school.motiondesign.crystaliq

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import school.motiondesign.crystaliq.advert.AdvertChannelHandler

/**
 * The handler fields are built once with the plugin instance. If the engine detaches and attaches
 * again, the same objects are set up again rather than replaced.
 */
class CrystaliqPlugin : FlutterPlugin, ActivityAware {
    private val renderingChannelHandler: SurfaceChannelHandler = SurfaceChannelHandler()
    private val exporterChannelHandler: ExporterChannelHandler = ExporterChannelHandler()
    private val playerChannelHandler: VideoPlayerChannelHandler = VideoPlayerChannelHandler()
    private val presetsChannelHandler: PresetsChannelHandler = PresetsChannelHandler()
    private val videoCutChannelHandler: VideoCutChannelHandler = VideoCutChannelHandler()

    private val advertChannelHandler: AdvertChannelHandler = AdvertChannelHandler()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attachRenderingHandler(binding)
        attachExportHandler(binding)
        attachPlayerHandler(binding)
        attachPresetsHandler(binding)
        attachVideoCutHandler(binding)
        attachAdvertHandler(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        detachRenderingHandler(binding)
        detachExportHandler(binding)
        detachPlayerHandler(binding)
        detachPresetsHandler(binding)
        detachVideoCutHandler(binding)
        detachAdvertHandler(binding)
    }

    /**
     * Only the exporter handler tracks the activity; every other handler works from the
     * application context alone.
     */
    override fun onDetachedFromActivity() {
        exporterChannelHandler.onDetachFromActivity()
    }

    /**
     * After a configuration change the new activity object is passed in, so the exporter does not
     * keep using the destroyed one.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = 
        exporterChannelHandler.onAttachToActivity(binding.activity)

    override fun onAttachedToActivity(binding: ActivityPluginBinding) =
        exporterChannelHandler.onAttachToActivity(binding.activity)

    override fun onDetachedFromActivityForConfigChanges() = exporterChannelHandler.onDetachFromActivity()

    /**
     * The asset lookup turns a Flutter asset path into the key the engine's asset loader uses. The
     * rendering and player handlers can then open bundled Flutter assets from native code.
     */
    private fun attachRenderingHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        renderingChannelHandler.setup(
            applicationContext = binding.applicationContext,
            textureRegistry = binding.textureRegistry,
            assetLookup = { asset ->
                FlutterInjector.instance().flutterLoader()
                    .getLookupKeyForAsset(asset)
            }
        )

        // One handler object serves both the method channel and the event stream, so calls and
        // events share its state.
        MethodChannel(binding.binaryMessenger, RENDERING_CHANNEL_NAME)
            .setMethodCallHandler(renderingChannelHandler)

        EventChannel(binding.binaryMessenger, RENDERING_EVENTS_CHANNEL_NAME)
            .setStreamHandler(renderingChannelHandler)
    }

    /**
     * Building a fresh MethodChannel with the same messenger and name reaches the same
     * registration, so passing null here removes the handler that was installed on attach.
     */
    private fun detachRenderingHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        renderingChannelHandler.detach()
        MethodChannel(binding.binaryMessenger, RENDERING_CHANNEL_NAME).setMethodCallHandler(null)
        EventChannel(binding.binaryMessenger, RENDERING_EVENTS_CHANNEL_NAME).setStreamHandler(null)
    }

    /**
     * The channel is created before setup and passed in, so the exporter holds the very channel it
     * is registered on.
     */
    private fun attachExportHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, EXPORT_CHANNEL_NAME)
        exporterChannelHandler.setup(
            appContext = binding.applicationContext,
            channel = channel,
            assetLookup = { asset ->
                FlutterInjector.instance().flutterLoader()
                    .getLookupKeyForAsset(asset)
            }
        )

        channel.setMethodCallHandler(exporterChannelHandler)

        EventChannel(binding.binaryMessenger, EXPORT_EVENTS_CHANNEL_NAME)
            .setStreamHandler(exporterChannelHandler)
    }

    private fun detachExportHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        exporterChannelHandler.detach()
        MethodChannel(binding.binaryMessenger, EXPORT_CHANNEL_NAME).setMethodCallHandler(null)
        EventChannel(binding.binaryMessenger, EXPORT_EVENTS_CHANNEL_NAME).setStreamHandler(null)
    }

    /**
     * The player gets a method channel only, with no event stream, unlike rendering and export.
     */
    private fun attachPlayerHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        playerChannelHandler.setup(
            applicationContext = binding.applicationContext,
            textureRegistry = binding.textureRegistry,
            assetLookup = { asset ->
                FlutterInjector.instance().flutterLoader()
                    .getLookupKeyForAsset(asset)
            }
        )

        MethodChannel(binding.binaryMessenger, PLAYER_CHANNEL_NAME)
            .setMethodCallHandler(playerChannelHandler)
    }

    private fun detachPlayerHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        playerChannelHandler.detach()
        MethodChannel(binding.binaryMessenger, PLAYER_CHANNEL_NAME).setMethodCallHandler(null)
    }

    /**
     * Presets needs no context or setup, and it has no detach step; clearing the method handler is
     * all that is undone.
     */
    private fun attachPresetsHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, PRESETS_CHANNEL_NAME)
            .setMethodCallHandler(presetsChannelHandler)
    }

    private fun detachPresetsHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, PRESETS_CHANNEL_NAME).setMethodCallHandler(null)
    }

    /**
     * Video cut and advert handlers receive only the application context before their channels are
     * registered.
     */
    private fun attachVideoCutHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        videoCutChannelHandler.setup(applicationContext = binding.applicationContext)

        MethodChannel(
            binding.binaryMessenger,
            VIDEO_CUT_CHANNEL_NAME
        ).setMethodCallHandler(videoCutChannelHandler)
    }

    private fun detachVideoCutHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        videoCutChannelHandler.detach()
        MethodChannel(binding.binaryMessenger, VIDEO_CUT_CHANNEL_NAME).setMethodCallHandler(null)
    }

    private fun attachAdvertHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        advertChannelHandler.setup(binding.applicationContext)

        MethodChannel(
            binding.binaryMessenger,
            ADVERT_CHANNEL_NAME
        ).setMethodCallHandler(advertChannelHandler)
    }

    private fun detachAdvertHandler(binding: FlutterPlugin.FlutterPluginBinding) {
        advertChannelHandler.detach()
        MethodChannel(binding.binaryMessenger, ADVERT_CHANNEL_NAME).setMethodCallHandler(null)
    }

    companion object {
        private const val TAG = "CrystaliqPlugin"

        private const val RENDERING_CHANNEL_NAME = "QrystaliqSurfaceWidgetChannel"
        /**
         * Event channel names are the method channel name plus a suffix. For example, the export
         * events channel becomes "CrystaliqExportChannel_events". The Dart side must use exactly
         * these strings, or its calls find no handler.
         */
        private const val RENDERING_EVENTS_CHANNEL_NAME = "${RENDERING_CHANNEL_NAME}_events"
        private const val EXPORT_CHANNEL_NAME = "CrystaliqExportChannel"
        private const val EXPORT_EVENTS_CHANNEL_NAME = "${EXPORT_CHANNEL_NAME}_events"

        private const val PRESETS_CHANNEL_NAME = "CrystaliqFilterPresetChannel"

        private const val PLAYER_CHANNEL_NAME = "crystaliq.video_player_channel"
        private const val VIDEO_CUT_CHANNEL_NAME = "crystaliq.video_cut_channel"

        private const val ADVERT_CHANNEL_NAME = "crystaliq.adverts_channel"
    }
}
