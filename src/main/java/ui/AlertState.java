package ui;

/** The type of HomeActivity.alert, a field that nothing sets or reads; the class has no members. */
public class AlertState {
}
