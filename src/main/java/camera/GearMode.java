package camera;

/** How the camera helper runs: parked, while driving, or the look-around view (CamStreamHelper args[8]). */
public enum GearMode {
    PARKED, DRIVE, VIEW
}
