package unnamed;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Test helper: brings up MicroEmulator's headless 240x320 device, as the game's host does. */
final class Emulator {

    private Emulator() {
    }

    static synchronized void device() {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[]{"--resizableDevice", "240", "320"});
        }
    }
}
