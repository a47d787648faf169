/*
 * Holds the connection settings for one database: type, URL, credentials directory, a credentials
 * rotation listener switch with its polling interval, and a free-form string map of extra
 * settings. It is a mutable bean filled through setters, and the Jakarta constraints on its fields
 * take effect only when a validator runs, not when setters are called. The custom map is created
 * lazily by its getter, and toString reads it through that getter, so even printing an instance
 * leaves a non-null map behind.
 */
package com.redis.connect.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.HashMap;
import java.util.Map;

public class DatabaseDTO {

    public static final String DATABASE_TYPE_NONE = "NONE";

    private String connectionType;

    /**
     * A freshly constructed instance leaves this null, so it fails validation until
     * setDatabaseType supplies a non-empty value.
     */
    @NotEmpty
    private String databaseType;

    private String databaseURL;

    private String credentialsDirectoryPath;

    /**
     * Off by default; the interval below keeps its value whether or not this flag is set.
     */
    private boolean credentialsRotationEventListenerEnabled = false;

    /**
     * Defaults to 60000 ms, the smallest value the constraint accepts; the setter stores anything,
     * so for example 30000 is kept and only rejected when the object is validated.
     */
    @Min(value = 60000, message = "is measured in milliseconds with a minimum of 60 seconds (60000 ms)")
    private int credentialsRotationEventListenerInterval = 60000;

    private Map<@NotEmpty String, @NotEmpty String> customConfiguration;

    public DatabaseDTO() {}

    /**
     * Returns the live map, not a copy, so entries a caller puts in stay in this object; after
     * setCustomConfiguration(null) the next call creates a fresh empty map again.
     */
    public Map<String, String> getCustomConfiguration() {

        if (this.customConfiguration == null)
            this.customConfiguration = new HashMap<String, String>();

        return this.customConfiguration;

    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Database {");
        sb.append(" connectionType=").append(this.connectionType);
        sb.append(", databaseType=").append(this.databaseType);
        sb.append(", databaseURL=").append(this.databaseURL);
        sb.append(", credentialsDirectoryPath=").append(this.credentialsDirectoryPath);
        sb.append(", credentialsRotationEventListenerEnabled=").append(this.credentialsRotationEventListenerEnabled);
        sb.append(", credentialsRotationEventListenerInterval=").append(this.credentialsRotationEventListenerInterval);

        // Going through the getter guarantees the field is non-null, which the loop below relies
        // on when it reads the field directly.
        if (!this.getCustomConfiguration().isEmpty()) {
            sb.append(", CustomConfigurations { ");
            for (String key: this.customConfiguration.keySet()) {
                sb.append(key).append("=").append(this.customConfiguration.get(key)).append(", ");
            }
            // Each entry is followed by a comma and a space, so the last two characters are
            // dropped: a single entry a=b is first written as "a=b, " and then cut to "a=b".
            sb.setLength(sb.length() - 2);
            sb.append(" }");
        }
        else
            sb.append(", CustomConfigurations=NONE");

        sb.append(" }");

        return sb.toString();

    }
    
    /**
     * @return the connectionType
     */
    public String getConnectionType() {

        return this.connectionType;

    }

    /**
     * @return the databaseType
     */
    public String getDatabaseType() {

        return this.databaseType;

    }

    /**
     * @return the databaseURL
     */
    public String getDatabaseURL() {

        return this.databaseURL;

    }

    /**
     * @return the credentialsDirectoryPath
     */
    public String getCredentialsDirectoryPath() {

        return this.credentialsDirectoryPath;

    }

    /**
     * @return the credentialsRotationEventListenerEnabled
     */
    public boolean isCredentialsRotationEventListenerEnabled() {

        return this.credentialsRotationEventListenerEnabled;

    }

    /**
     * @return the credentialsRotationEventListenerInterval
     */
    public int getCredentialsRotationEventListenerInterval() {

        return this.credentialsRotationEventListenerInterval;

    }

    /** Setter Methods */

    /**
     * @param connectionType the connectionType to set
     */
    public void setConnectionType(String connectionType) {

        this.connectionType = connectionType;

    }

    /**
     * @param databaseType the databaseType to set
     */
    public void setDatabaseType(String databaseType) {

        this.databaseType = databaseType;

    }

    /**
     * @param databaseURL the databaseURL to set
     */
    public void setDatabaseURL(String databaseURL) {

        this.databaseURL = databaseURL;

    }

    /**
     * @param credentialsDirectoryPath the credentialsDirectoryPath to set
     */
    public void setCredentialsDirectoryPath(String credentialsDirectoryPath) {

        this.credentialsDirectoryPath = credentialsDirectoryPath;

    }

    /**
     * @param credentialsRotationEventListenerEnabled the credentialsRotationEventListenerEnabled to set
     */
    public void setCredentialsRotationEventListenerEnabled(boolean credentialsRotationEventListenerEnabled) {

        this.credentialsRotationEventListenerEnabled = credentialsRotationEventListenerEnabled;

    }

    /**
     * @param credentialsRotationEventListenerInterval the credentialsRotationEventListenerInterval to set
     */
    public void setCredentialsRotationEventListenerInterval(int credentialsRotationEventListenerInterval) {

        this.credentialsRotationEventListenerInterval = credentialsRotationEventListenerInterval;

    }

    /**
     * @param customConfiguration the customConfiguration to set
     */
    public void setCustomConfiguration(Map<@NotEmpty String, @NotEmpty String> customConfiguration) {

        this.customConfiguration = customConfiguration;

    }

}
