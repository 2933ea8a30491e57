// Stand-in for the PAX EMV kernel's IDevice: the host device the kernel (the native pinpad library) calls back for
// the user interface it drives while it runs a PP-COMP call.
package com.pax.jemv.device;

public interface IDevice {
    /** Shows a message; type 0 = display, 1 = notification, 2 = PIN entry started, 3 = PIN entry finished. */
    int showMessage(String message, int type);

    /** Shows a menu and answers the chosen option's zero-based index, or a negative number when none was chosen. */
    int showMenu(String title, String[] options);

    /** Tells the host that the PIN being typed now has the given number of digits. */
    int pinEntered(int digits);

    /** Answers non-zero when the user asked to cancel the running call. */
    int testCancel();

    /** How long PIN entry may wait for a key, in milliseconds (0: the kernel's own limit). */
    int pinTimeoutMs();
}
