/*
 * Registers the app's main screen as a plain Flutter host activity.
 */
package br.net.norlavik.multiapp;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
