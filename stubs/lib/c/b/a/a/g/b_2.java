package c.b.a.a.g;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play services' location settings request (shrunk name c.b.a.a.g.b_2): the
 * location requests whose settings are to be checked. The two flags and the last argument do not
 * change the check here and are not kept.
 */
public class b_2 {
    private final List<LocationRequest> requests;

    public b_2(List<LocationRequest> requests, boolean alwaysShow, boolean needBle, Object configuration) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    public List<LocationRequest> getLocationRequests() {
        return requests;
    }
}
