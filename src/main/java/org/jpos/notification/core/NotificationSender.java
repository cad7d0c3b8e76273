/*
 * Base Q2 service that queues notifications in a space and delivers them on its own thread.
 * Callers reach a running sender by name through the static send methods, which look it up in
 * NameRegistrar and write to the configured space queue. The worker thread started in startService
 * takes each notification, passes it through the configured converter and hands both to the
 * subclass's sendNotification. initService must run before send can find the sender, and
 * destroyService removes it again.
 */
package org.jpos.notification.core;

import java.time.LocalDateTime;
import java.util.Map;

import org.jdom2.Element;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.XmlConfigurable;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOUtil;
import org.jpos.notification.core.converter.NotificationConverter;
import org.jpos.q2.QBeanSupport;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.util.NameRegistrar;

public abstract class NotificationSender<S,M>
  extends QBeanSupport
  implements Runnable, XmlConfigurable {

    private String queue;
    private Space<String, Notification<S>> sp;
    private NotificationConverter<S,M> converter;

    /**
     * Throws BLException when no service is registered under senderName.
     */
    public static <T> void send(String senderName, Notification<T> notification) throws BLException {
        try {
            NotificationSender<T,?> sender = (NotificationSender) NameRegistrar.get(senderName);
            sender.putInInputQueue(notification);
        } catch (NameRegistrar.NotFoundException e) {
            throw new BLException("Notification Sender not found");
        }
    }

    public static void send(String senderName, NotificationType type, String component, String code, Map<String, Object> data) throws BLException {
        NotificationSender.send(senderName,
          new Notification()
            .setComponent(component)
            .setCode(code)
            .setType(type)
            .setData(data)
            .setTimestamp(LocalDateTime.now())
        );
    }

    /**
     * Producers and the worker thread share the space and queue name read in setConfiguration.
     */
    protected void putInInputQueue(Notification<S> notification){
        sp.out(queue, notification);
    }

    @Override
    public void run() {
        // inp does not block, so an empty queue is polled every 100 ms.
        while (running()) {
            Notification<S> obj = sp.inp(queue);
            if (obj == null) {
                ISOUtil.sleep(100);
                continue;
            }
            try {
                sendNotification(obj, converter.convert(obj));
            } catch (Exception e) {
                sp.out(queue, obj);
                ISOUtil.sleep(1000);
                log.error(e);
            }
        }
    }

    abstract protected void sendNotification(Notification<S> source, M data) throws BLException;

    @Override
    protected void initService() throws Exception {
        NameRegistrar.register(getName(), this);
    }

    @Override
    protected void startService() {
        if (queue != null)
            new Thread(this, getName()).start();
    }

    @Override
    protected void destroyService() {
        NameRegistrar.unregister(getName());
    }


    @SuppressWarnings("unchecked")
    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // The queue defaults to "notification-sender" when the property is absent.
        queue = cfg.get("queue", "notification-sender");
        if (queue != null) {
            sp = SpaceFactory.getSpace(cfg.get("space"));
        }
    }


    @Override
    public void setConfiguration(Element e) throws ConfigurationException {
        // Without a converter child element the null converter is used, and it hands null to
        // sendNotification.
        Element converterElement = e.getChild("converter");
        if(converterElement == null)
            converter = new NullNotificationConverter();
        else
            converter = ConfigurationUtils.createClassByConfig(converterElement);
    }


    public static class NullNotificationConverter<S,T> implements NotificationConverter<S,T> {
        @Override
        public T convert(Notification<S> notification) {
            return null;
        }
    }

}
