package core;

/** Field-only in the home (HomeActivity.appListener): the pieces name the type and call nothing on it. */
public class AppListener {
}
