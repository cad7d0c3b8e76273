// Stand-in for the host framework's server: only its instance id.
package org.jpos.q2;

import java.util.UUID;

public class Q2 {
    private final UUID instanceId = UUID.randomUUID();

    public UUID getInstanceId() {
        return instanceId;
    }
}
