/*
 * For code 2 only, calls the activity's loadData with the silent flag; other codes do nothing.
 */
package ui;

import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Code 2, on the worker (reloadData): the car's and the app's data read again; silent = without a toast. */
public class ReloadTask implements Runnable {
    final HomeActivity activity;
    final boolean silent;
    final int code;

    public ReloadTask(HomeActivity activity, boolean silent, int code) {
        this.activity = activity;
        this.silent = silent;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 2) activity.loadData(silent);
    }
}
