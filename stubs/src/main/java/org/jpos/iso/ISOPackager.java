// Stand-in for the host framework's message packager type.
package org.jpos.iso;

public interface ISOPackager {
}
