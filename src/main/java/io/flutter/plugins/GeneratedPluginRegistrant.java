package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; the Flutter embedding calls registerWith when it
 * configures the engine.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new br.tec.upside.tresp_barcode2.TrespBarcode2Plugin());
        flutterEngine.getPlugins().add(new br.tec.hubmais.pluginzoopa910.Pluginzoopa910Plugin());
    }
}
