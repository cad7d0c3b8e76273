// Stand-in for the host framework's REST add-on context keys.
package org.jpos.qrest;

public enum Constants {
    REQUEST, RESPONSE
}
