/*
 * Sends a batch of text messages to one named JMS queue inside a single transacted session,
 * opening and closing a new connection on every call. Messages are persistent and are committed
 * only after every send succeeds; if a send throws, the session is closed without a commit, so the
 * whole batch is rolled back.
 */
package org.alfresco.reindexing.util;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.Collection;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BulkJmsSender {

    private final ConnectionFactory connectionFactory;
    private final String destinationName;

    public void send(Collection<String> messages) throws JMSException {
        // An empty collection returns before any connection is opened.
        if (messages.isEmpty()) return;
        try (Connection connection = connectionFactory.createConnection();
             Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
             MessageProducer producer = session.createProducer(session.createQueue(destinationName))) {
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            // One TextMessage object is reused, and its text is replaced before each send.
            TextMessage message = session.createTextMessage();
            for (String msg : messages) {
                message.setText(msg);
                producer.send(message);
            }
            // all messages are committed together in one transaction
            session.commit();
        }
    }
}
