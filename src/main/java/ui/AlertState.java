package ui;

/** Field-only in the home (HomeActivity.alert): the pieces name the type and call nothing on it. */
public class AlertState {
}
