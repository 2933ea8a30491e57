package br.com.talrezo.ppcompandroid;

import android.content.Context;
import android.util.Log;

import com.welvetix.pos.plugin.smartpos.R;

/***
 * A class to get the Mobile Apps' configuration for the BC project.
 *
 */
class BCConfig {
	static final String TAG = "BC_1.60";

	/**
	 * Returns the host app's bool "custom_" + this resource's entry name if it exists, otherwise
	 * the library default. For example, keyboard_random is overridden by custom_keyboard_random in
	 * the app package. A return of 0 from getIdentifier means no override exists.
	 */
	private static boolean resourceBool(Context context, int lib_id) {
		String nativename = context.getResources().getResourceEntryName(lib_id);
		// customizar o boolean para override, onde customer_string tem o
		// nome para buscar.
		String customer_string = "custom_" + nativename;

		int extendedresId = context.getResources().getIdentifier(customer_string, "bool",
				context.getPackageName());
		Log.d(TAG, String.format("Buscando res=[%s](%d)", customer_string, extendedresId));
		if (0 == extendedresId) {
			Log.d(TAG, "Usando configuração nativa");
			return context.getResources().getBoolean(lib_id);
		} else {
			Log.d(TAG, "Usando configuração extendida");
			return context.getResources().getBoolean(extendedresId);
		}
	}

	/**
	 * Same override rule as resourceBool, for integers. For example, ped_serial_timeout_ms is
	 * overridden by custom_ped_serial_timeout_ms in the app package.
	 */
	private static int resourceInt(Context context, int lib_id) {
		String nativename = context.getResources().getResourceEntryName(lib_id);
		// customizar o integer para override, onde customer_string tem o
		// nome para buscar.
		String customer_string = "custom_" + nativename;

		int extendedresId = context.getResources().getIdentifier(customer_string, "integer",
				context.getPackageName());
		Log.d(TAG, String.format("Buscando res=[%s](%d)", customer_string, extendedresId));
		if (0 == extendedresId) {
			Log.d(TAG, "Usando configuração nativa");
			return context.getResources().getInteger(lib_id);
		} else {
			Log.d(TAG, "Usando configuração extendida");
			return context.getResources().getInteger(extendedresId);
		}
	}

	public static boolean isKeyboardRandom(Context context) {
		return resourceBool(context, R.bool.keyboard_random);
	}

	public static boolean isInputBoxShown(Context context) {
		return resourceBool(context, R.bool.show_input_box);
	}

	public static boolean isPINDataAllCleaned(Context context) {
		return resourceBool(context, R.bool.clean_all_pin_data);
	}

	public static boolean isBlockingCheckEvents(Context context) {
		return resourceBool(context, R.bool.blocking_check_event);
	}

	public static boolean isLedOnDeviceUsed(Context context) {
		return resourceBool(context, R.bool.use_leds_ondevice);
	}

	public static boolean isBeepOn(Context context) {
		return resourceBool(context, R.bool.beep_on);
	}

	public static int pedSerialTimeout(Context context) {
		return resourceInt(context, R.integer.ped_serial_timeout_ms);
	}
	public static int pedFuncaoTimeout(Context context) {
		return resourceInt(context, R.integer.ped_funcao_timeout_ms);
	}
}
