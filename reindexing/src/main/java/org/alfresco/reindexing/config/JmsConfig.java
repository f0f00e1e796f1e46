/*
 * Builds the JMS beans: a JmsTemplate on the shared connection factory that sends persistent
 * messages and waits a configured time on receive and, only where the IsWorkerOrSingleNode
 * condition matches, a BulkJmsSender bound to the queue named by acs.repo.transform.request.queue.
 */
package org.alfresco.reindexing.config;

import jakarta.jms.ConnectionFactory;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.reindexing.config.partitioning.condition.IsWorkerOrSingleNode;
import org.alfresco.reindexing.util.BulkJmsSender;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.core.JmsTemplate;

@Configuration
@Slf4j
public class JmsConfig {

    @Bean
    public JmsTemplate jmsTemplate(ElasticsearchReindexProperties props, ConnectionFactory connectionFactory) {
        JmsTemplate jmsTemplate = new JmsTemplate();
        jmsTemplate.setConnectionFactory(connectionFactory);
        // Spring applies the delivery mode set on the next line only when explicit QoS is on, so
        // without this line the persistent setting would be ignored.
        jmsTemplate.setExplicitQosEnabled(true);
        jmsTemplate.setDeliveryPersistent(true);
        jmsTemplate.setReceiveTimeout(props.getPartitioning().getJmsTemplateReceiveTimeout());
        return jmsTemplate;
    }

    @Bean
    @IsWorkerOrSingleNode
    public BulkJmsSender bulkJmsSender(ConnectionFactory connectionFactory, @Value("${acs.repo.transform.request.queue}") String repositoryTransformQueue) {
        return new BulkJmsSender(connectionFactory, repositoryTransformQueue);
    }
}
