package com.redis.connect.utils;

import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.dto.CredentialsDTO;
import com.redis.connect.dto.DatabaseDTO;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.ImageHtmlEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum EmailAlertUtils {
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    private static final String WHOAMI = "EmailAlert";

    private static final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

    /**
     * Sends an HTML email to the configured recipient addresses with an X-Priority header.<br/>
     *
     * @param to Recipient description used in the debug log
     * @param subject This will be the subject of the message
     * @param text This will be the actual content of the email (HTML markup can also be added)
     * @param priority Value of the X-Priority header
     */
    public void sendHtmlEmail(String to, String subject, String text, String priority) {
        // Every failure, from configuration lookup to SMTP delivery, is logged below and never
        // rethrown, so callers cannot tell whether the alert went out.
        try {
            DatabaseDTO database = jobManager.getJobManagerDTO().getDatabase();
            // Credentials are looked up again on every send, so changes to the property file apply
            // to the next alert.
            CredentialsDTO credentials = CredentialsUtils.INSTANCE.credentialsLookupFromPropertyFile(WHOAMI,
                    CredentialsUtils.CONNECTION_TYPE.JOB_MANAGER.name(), database.getConnectionType(),
                    database);

            ImageHtmlEmail htmlEmail = new ImageHtmlEmail();
            htmlEmail.setHostName(jobManager.getJobManagerDTO().getMailSmtpHost());
            htmlEmail.setSmtpPort(jobManager.getJobManagerDTO().getMailSmtpPort());
            htmlEmail.setAuthenticator(new DefaultAuthenticator(credentials.getMailSmtpUserName(),
                    credentials.getMailSmtpPassword()));
            htmlEmail.setStartTLSEnabled(jobManager.getJobManagerDTO().isMailSmtpStartTLSEnabled());
            htmlEmail.setStartTLSRequired(jobManager.getJobManagerDTO().isMailSmtpStartTLSRequired());
            // The sender address is fixed and does not come from configuration.
            htmlEmail.setFrom("no-reply@connect-alerts.example", "Redis Connect Alert");
            // mailTo is a comma-separated list. StringTokenizer skips empty tokens, so "a,,b"
            // gives two recipients, but spaces around names are kept.
            StringTokenizer st = new StringTokenizer(jobManager.getJobManagerDTO().getMailTo(), ",");
            while (st.hasMoreTokens()) {
                htmlEmail.addTo(st.nextToken());
            }
            htmlEmail.setSubject(subject);
            htmlEmail.setHtmlMsg(text);
            // Set priority header
            headersPriority(priority, htmlEmail);
            // Use debug
            htmlEmail.setDebug(jobManager.getJobManagerDTO().isMailDebug());
            // send the email
            htmlEmail.send();

            // The to argument only feeds this log line; the actual recipients always come from
            // mailTo.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Instance: {} sent an email alert to {}", instanceId, to);
            }
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " failed during " + WHOAMI);
        }
    }

    /**
     * setHeaders replaces any headers already on the message, so X-Priority is the only custom
     * header sent.
     */
    private static void headersPriority(String priority, ImageHtmlEmail htmlEmail) {
        Map<String, String> headers = new HashMap<String, String>() {{
            put("X-Priority", priority);
        }};
        htmlEmail.setHeaders(headers);
    }
}
