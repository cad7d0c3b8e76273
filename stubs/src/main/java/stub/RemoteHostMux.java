// Stand-in for a remote host behind a MUX: answers each request with the response MTI and field 39 "00"
// after a delay; an answer later than the timeout does not come.
package stub;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOResponseListener;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.MUX;

public class RemoteHostMux implements MUX {
    private final long delay;

    public RemoteHostMux(long delay) {
        this.delay = delay;
    }

    @Override
    public ISOMsg request(ISOMsg m, long timeout) throws ISOException {
        ISOMsg answer = answer(m);
        ISOUtil.sleep(Math.min(delay, timeout));
        return delay > timeout ? null : answer;
    }

    @Override
    public void request(ISOMsg m, long timeout, ISOResponseListener listener, Object handBack) throws ISOException {
        ISOMsg answer = answer(m);
        new Thread(() -> {
            ISOUtil.sleep(Math.min(delay, timeout));
            if (delay > timeout) {
                listener.expired(handBack);
            } else {
                listener.responseReceived(answer, handBack);
            }
        }).start();
    }

    private static ISOMsg answer(ISOMsg m) throws ISOException {
        ISOMsg r = (ISOMsg) m.clone();
        String mti = m.getMTI();
        r.setMTI(mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3));
        r.set(39, "00");
        return r;
    }
}
