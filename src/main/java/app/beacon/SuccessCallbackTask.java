package app.beacon;

public class SuccessCallbackTask implements c.b.a.a.j.d {
    public final GpsManager.LocationCallback callback;

    public SuccessCallbackTask(GpsManager manager, GpsManager.LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports success with no resolution object; the argument and manager are ignored.
     */
    @Override
    public void d(Object object) {

        if (callback != null) {
            callback.serviceStart(true, null);
        }
    }
}
