/*
 * Vehicle data flow: load on the worker, apply a snapshot, refresh the driving state.
 */
package launcher;

import com.fenrilor.evsoundbyd.data.BydVehicle;

/** The car's data: read again (on the worker), a new reading, moving or stopped. */
public interface VehicleListener {
    void loadData(boolean silent);

    void updateVehicleStatus(BydVehicle.Snapshot snapshot);

    void updateDrivingState();
}
