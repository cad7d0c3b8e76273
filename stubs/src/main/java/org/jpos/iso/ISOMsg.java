// Stand-in for the host framework's ISO 8583 message: numbered fields, nested by dotted paths ("113.40").
package org.jpos.iso;

import java.util.Map;
import java.util.TreeMap;

public class ISOMsg implements Cloneable {
    public static final int INCOMING = 1;
    public static final int OUTGOING = 2;
    private Map<Integer, Object> fields = new TreeMap<>();
    private int direction;
    private ISOPackager packager;

    public ISOMsg() {
    }

    public ISOMsg(String mti) {
        setMTI(mti);
    }

    public void set(int fldno, String value) {
        if (value == null) {
            fields.remove(fldno);
        } else {
            fields.put(fldno, value);
        }
    }

    public void set(String path, String value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            set(Integer.parseInt(path), value);
            return;
        }
        Object inner = fields.computeIfAbsent(Integer.parseInt(path.substring(0, dot)), k -> new ISOMsg());
        ((ISOMsg) inner).set(path.substring(dot + 1), value);
    }

    public String getString(int fldno) {
        Object value = fields.get(fldno);
        return value instanceof String ? (String) value : null;
    }

    public String getString(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getString(Integer.parseInt(path));
        }
        Object inner = fields.get(Integer.parseInt(path.substring(0, dot)));
        return inner instanceof ISOMsg ? ((ISOMsg) inner).getString(path.substring(dot + 1)) : null;
    }

    public boolean hasField(String path) {
        // A field that holds a nested message counts as absent here, since getString gives null
        // for it; jPOS's hasField finds any component at the path.
        return getString(path) != null;
    }

    /**
     * Unsetting a dotted path whose parent is missing adds an empty nested message here, while
     * jPOS's unset leaves the message as it is.
     */
    public void unset(String path) {
        set(path, null);
    }

    public String getMTI() throws ISOException {
        String mti = getString(0);
        if (mti == null) {
            throw new ISOException("MTI not available");
        }
        return mti;
    }

    public void setMTI(String mti) {
        set(0, mti);
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public ISOPackager getPackager() {
        return packager;
    }

    public void setPackager(ISOPackager packager) {
        this.packager = packager;
    }

    @Override
    public Object clone() {
        try {
            ISOMsg m = (ISOMsg) super.clone();
            m.fields = new TreeMap<>();
            fields.forEach((k, v) -> m.fields.put(k, v instanceof ISOMsg ? ((ISOMsg) v).clone() : v));
            return m;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "ISOMsg" + fields;
    }
}
