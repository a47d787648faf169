/*
 * Immutable bundle of six credential strings, all fixed by the single constructor and only read
 * back through getters; there are no setters, so changing any value means building a new instance.
 */
package com.redis.connect.dto;

public class CredentialsDTO {

    /**
     * Final fields make each instance read-only once it is constructed.
     */
    private final String userName;
    private final String password;
    private final String mailSmtpUserName;
    private final String mailSmtpPassword;
    private final String trustStorePassword;
    private final String keyStorePassword;

    /**
     * Arguments are stored as given, with no null or empty checks; since all six are Strings,
     * swapping two in a call still compiles, so the argument order must match the parameter list
     * exactly.
     */
    public CredentialsDTO(String userName,
                          String password,
                          String mailSmtpUserName,
                          String mailSmtpPassword,
                          String trustStorePassword,
                          String keyStorePassword) {

        this.userName          = userName;
        this.password          = password;
        this.mailSmtpUserName  = mailSmtpUserName;
        this.mailSmtpPassword  = mailSmtpPassword;
        this.trustStorePassword = trustStorePassword;
        this.keyStorePassword  = keyStorePassword;

    }

    /**
     * @return the userName
     */
    public String getUserName() {

        return this.userName;

    }

    /**
     * @return the password
     */
    public String getPassword() {

        return this.password;

    }

    /**
     * @return the mailSmtpUserName
     */
    public String getMailSmtpUserName() {

        return this.mailSmtpUserName;

    }

    /**
     * @return the mailSmtpPassword
     */
    public String getMailSmtpPassword() {

        return this.mailSmtpPassword;

    }

    /**
     * @return the trustStorePassword
     */
    public String getTrustStorePassword() {

        return this.trustStorePassword;

    }

    /**
     * @return the keyStorePassword
     */
    public String getKeyStorePassword() {

        return this.keyStorePassword;

    }

}
