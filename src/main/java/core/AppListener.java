package core;

/** The type of HomeActivity.appListener, a field that nothing sets or reads; the class has no members. */
public class AppListener {
}
