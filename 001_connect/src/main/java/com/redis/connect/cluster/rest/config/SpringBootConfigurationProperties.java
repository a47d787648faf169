/*
 * Supplies the OpenAPI description of the REST API as a Spring bean. Its title comes from the
 * swaggerTitle property that main sets as a default, and its version comes from the build's POM
 * properties. The constants name the keys main fills in, and the @Value fields resolve them when
 * this class is instantiated.
 */
package com.redis.connect.cluster.rest.config;

import com.redis.connect.utils.PropertiesReaderUtils;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

@ConfigurationProperties
public class SpringBootConfigurationProperties {

    public static final String SERVER_PORT = "server.port";

    public static final String DOCKET_GROUP_NAME = "docketGroupName";
    public static final String SWAGGER_CONTROLLER_BASE_PACKAGE = "swaggerControllerBasePackage";
    public static final String SWAGGER_TITLE = "swaggerTitle";

    /**
     * Placeholder text is built from the constant, so the key here and the key main writes cannot
     * drift apart.
     */
    @Value(value = "${" + DOCKET_GROUP_NAME + "}")
    private String docketGroupName;

    @Value(value = "${" + SWAGGER_CONTROLLER_BASE_PACKAGE + "}")
    private String swaggerControllerBasePackage;

    @Value(value = "${" + SWAGGER_TITLE + "}")
    private String swaggerTitle;

    @Bean
    public OpenAPI redisConnectOpenAPI() {

        String redisConnectVersion;
        try {
            // The version is the "revision" entry of the POM properties, passed through
            // String.valueOf so any entry type becomes text.
            redisConnectVersion = String.valueOf(PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision"));
        }
        catch (IOException ioException) {
            // A read failure only degrades the reported version; the bean is still built and
            // startup continues.
            redisConnectVersion = "X.X";
        }

        return new OpenAPI()
                .info(new Info().title(swaggerTitle)
                        .version(redisConnectVersion)
                        .contact(new Contact()
                                .url("https://vendor.example/company/support/"))
                        .license(new License()
                                .name("Redis Enterprise License")
                                .url("https://vendor.example/legal/licenses")))
                .externalDocs(new ExternalDocumentation()
                        .description("Redis Connect Documentation")
                        .url("https://docs.example/dist"));
    }
}
