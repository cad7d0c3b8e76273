// Stand-in for the host framework's channel type.
package org.jpos.iso;

public interface ISOChannel {
}
