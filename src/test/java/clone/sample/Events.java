package clone.sample;

import java.util.ArrayList;
import java.util.List;

/**
 * What the sample clone's components saw, in order.
 */
public class Events {
    public static final List<String> seen = new ArrayList<>();
}
