// Stand-in for the host framework's packager of sub-field messages.
package org.jpos.iso.packager;

import org.jpos.iso.ISOPackager;

public class GenericSubFieldPackager implements ISOPackager {
}
