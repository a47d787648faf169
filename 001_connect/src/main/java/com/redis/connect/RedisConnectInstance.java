/*
 * Starts a Redis Connect instance from the command line. A first argument of CLI makes this
 * process a CLI-only cluster member, and VERSION or -v prints the revision and exits. Otherwise it
 * logs a banner, gets the shared JobManager from its provider, initialises it with the CLI flag
 * and reads back its JobManagerDTO. That DTO decides whether the Spring Boot REST application
 * starts and on which port, and whether a credentials rotation listener starts. Any exception
 * during startup is logged with the instance id and is not rethrown.
 */
package com.redis.connect;

import com.redis.connect.cluster.dao.JobManagerDao;
import com.redis.connect.cluster.rest.RedisConnectSpringBootApplication;
import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.PropertiesReaderUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.fusesource.jansi.AnsiRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisConnectInstance {

   private static final Logger log = LoggerFactory.getLogger(RedisConnectInstance.class);
   private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
   /**
    * JVM runtime name from the management bean. It identifies this instance in log lines and is
    * the key the DTO is saved under when the port is overridden.
    */
   private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

   public static void main(final String[] args) throws Exception {
      try {
         boolean isCLIOnlyClusterMember = false;

         // Only the first argument is read, and it is matched case-insensitively. No arguments, or
         // any other word, starts a normal member.
         if (args != null && args.length > 0) {
            if ("CLI".equalsIgnoreCase(args[0])) {
               isCLIOnlyClusterMember = true;
            }
            else if ("VERSION".equalsIgnoreCase(args[0]) || "-v".equalsIgnoreCase(args[0])) {
               System.out.println(PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision"));

               // Returns before the banner and before JobManager init, so a version query
               // initialises nothing.
               return;               
            }
         }

         printRedisConnectStartupText();         
         LOGGER.info("----------------------------------------------------------------------------------------------------------------------------");

         // The DTO is read only after init has run with the CLI flag, so it holds whatever init
         // set up.
         final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();   
         jobManager.init(isCLIOnlyClusterMember);
         final JobManagerDTO jobManagerDTO = jobManager.getJobManagerDTO();
         
         // A CLI-only member always starts the REST application, whatever the DTO says. A normal
         // member starts it only when the DTO enables the REST API.
         if (!(isCLIOnlyClusterMember) && !(jobManagerDTO.isRestAPIEnabled())) {
            LOGGER.info("Instance: {} did not enable Redis Connect REST API", instanceId); // Nothing to do
         }
         else {
            final String serverPort = System.getProperty("server.port");

            // A non-empty server.port system property overrides the configured port, and the DTO
            // is saved again so the stored config shows the port in use. For example,
            // -Dserver.port=8282 makes both the saved DTO and the REST app use 8282. A non-numeric
            // value throws NumberFormatException, which the catch below logs, and startup stops
            // there.
            if (serverPort != null && !serverPort.isEmpty()) {
               jobManagerDTO.setRestAPIPort(Integer.parseInt(serverPort));
               JobManagerDao.INSTANCE.save("JobManager", instanceId, jobManagerDTO);
            }
            
            // Port and CLI flag are passed as positional string arguments, for example {"8282",
            // "true"}.
            RedisConnectSpringBootApplication.main(new String[] {String.valueOf(jobManagerDTO.getRestAPIPort()), String.valueOf(isCLIOnlyClusterMember)});
         }

         final DatabaseDTO database = jobManagerDTO.getDatabase();

         // Checked after the REST branch, so it runs whether or not REST was started.
         if (database.isCredentialsRotationEventListenerEnabled()) {
            CredentialsUtils.INSTANCE.startCredentialsRotationEventListener(database.getCredentialsDirectoryPath(), database.getCredentialsRotationEventListenerInterval(), "jobmanager", CredentialsUtils.CONNECTION_TYPE.JOB_MANAGER.name());
         }

         LOGGER.info("----------------------------------------------------------------------------------------------------------------------------");
         LOGGER.info("\t");
         LOGGER.info("Started Redis Connect Instance v" + PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision"));
         LOGGER.info("\t");
         LOGGER.info("----------------------------------------------------------------------------------------------------------------------------");
      }
      catch (Exception e) {
         // Every startup exception ends here. It is logged with the instance id, and main returns
         // normally.
         ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed during Redis Connect Instance startup");
      }
   }
   
   /**
    * Builds two columns of coloured banner art, then the revision and a tagline, and logs them as
    * one message.
    */
   private static void printRedisConnectStartupText() throws IOException {
      String redisConnectBanner = 
         AnsiRenderer.render("@|bold,red  /#######                  /## /##          |@") + AnsiRenderer.render("@|bold,black \t  /######                                                      /##\n |@") + 
         AnsiRenderer.render("@|bold,red | ##__  ##                | ## |__/          |@") + AnsiRenderer.render("@|bold,black \t /##__  ##                                                    | ##\n |@") + 
         AnsiRenderer.render("@|bold,red | ##  \\ ##  /######   /####### /##  /#######|@") + AnsiRenderer.render("@|bold,black \t| ##  \\__/  /######  /#######  /#######   /######   /####### /######\n |@") + 
         AnsiRenderer.render("@|bold,red | #######/ /##__  ## /##__  ##| ## /##_____/|@") + AnsiRenderer.render("@|bold,black \t| ##       /##__  ##| ##__  ##| ##__  ## /##__  ## /##_____/|_  ##_/\n |@") + 
         AnsiRenderer.render("@|bold,red | ##__  ##| ########| ##  | ##| ##|  ###### |@") + AnsiRenderer.render("@|bold,black \t| ##      | ##  \\ ##| ##  \\ ##| ##  \\ ##| ########| ##        | ##\n |@") + 
         AnsiRenderer.render("@|bold,red | ##  \\ ##| ##_____/| ##  | ##| ## \\____  ##|@") + AnsiRenderer.render("@|bold,black \t| ##    ##| ##  | ##| ##  | ##| ##  | ##| ##_____/| ##        | ## /##\n |@") + 
         AnsiRenderer.render("@|bold,red | ##  | ##|  #######|  #######| ## /#######/|@") + AnsiRenderer.render("@|bold,black \t|  ######/|  ######/| ##  | ##| ##  | ##|  #######|  #######  |  ####/\n |@") + 
         AnsiRenderer.render("@|bold,red |__/  |__/ \\_______/ \\_______/|__/|_______/ |@") + AnsiRenderer.render("@|bold,black \t \\______/  \\______/ |__/  |__/|__/  |__/ \\_______/ \\_______/   \\___/ |@") + "  v" + PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision") + AnsiRenderer.render("@|cyan \nPowered by |@") + AnsiRenderer.render("@|bold,red Redis Enterprise |@")
         ;

      redisConnectBanner = redisConnectBanner.replaceAll("\\(o\\)", "\u00B0").replaceAll("\\(C\\)", "\u00A9").replaceAll("\\(R\\)", "\u00AE").replaceAll("\\(TM\\)", "\u2122");
      // The regex strips ANSI colour escape sequences, so the logged banner is plain text and the
      // colours rendered above never reach the log.
      LOGGER.info("----------------------------------------------------------------------------------------------------------------------------\t\t{} {}\t", "\n", redisConnectBanner.replaceAll("\u001B\\[[;\\d]*m", ""));
   }
}
