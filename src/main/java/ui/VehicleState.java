package ui;

/** Field-only in the home (HomeActivity.cardData): the pieces name the type and call nothing on it. */
public class VehicleState {
}
