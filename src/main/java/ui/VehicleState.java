package ui;

/** The type of HomeActivity.cardData, a field that nothing sets or reads; the class has no members. */
public class VehicleState {
}
