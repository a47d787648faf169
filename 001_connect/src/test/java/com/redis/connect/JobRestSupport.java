/*
 * Builds jobs for tests and talks to a running member over its REST API. job turns the sample job
 * into one with its own name, input stream, Redis URL and credentials directory; stage reaches
 * into the result; saveConfig uploads it through rest. startSecondMember launches another member
 * in a child JVM from the loaded configuration. Every method here reads ConnectTestSupport.config,
 * so startMember or loadConfig must have run first.
 */
package com.redis.connect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The example job (config/samples/redis-job.json) under other names, and the member's REST API.
 */
public final class JobRestSupport {

    private static final HttpClient http = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();

    private JobRestSupport() {
    }

    /**
     * The example job named jobName, reading the stream jobName + "-in", with its credentials file
     * in a directory of its own.
     */
    public static ObjectNode job(String jobName) throws Exception {
        Path credentials = Files.createTempDirectory("credentials");
        // The copy is renamed from the redis-job name to jobName, matching the file name the
        // sample job's own credentials file uses.
        Files.copy(Path.of("../config/credentials/redisconnect_credentials_redis_redis-job.properties"),
                credentials.resolve("redisconnect_credentials_redis_" + jobName + ".properties"));
        // Three plain text replacements: the sample's Redis URL becomes the test's, its
        // credentials directory becomes the temporary one, and every quoted "orders" becomes
        // jobName + "-in". For example, job("cpjob") reads from the stream cpjob-in.
        String json = Files.readString(Path.of("../config/samples/redis-job.json"))
                .replace("redis://127.0.0.1:6390", ConnectTestSupport.config.getProperty("redis.connection.url"))
                .replace("../config/credentials", credentials.toString())
                .replace("\"orders\"", "\"" + jobName + "-in\"");
        return (ObjectNode) mapper.readTree(json);
    }

    public static ObjectNode stage(ObjectNode job) {
        // Returns the first stage of the job's pipeline, so that tests can change its settings
        // before saving the job.
        return (ObjectNode) job.get("pipeline").get("stages").get(0);
    }

    /**
     * Unchecked, so that ConnectTestSupport.await can poll it.
     */
    public static HttpResponse<String> rest(String method, String path, String contentType, String body) {
        // URI.create rejects braces in a path, so they are percent-encoded first. For example,
        // "/job/checkpoint/{connect}:job:x" is sent as "/job/checkpoint/%7Bconnect%7D:job:x".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ConnectTestSupport.restUrl(path.replace("{", "%7B").replace("}", "%7D"))));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Checked send failures are rethrown unchecked, so callers inside BooleanSupplier
            // lambdas need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> rest(String method, String path) {
        return rest(method, path, null, null);
    }

    public static HttpResponse<String> saveConfig(String jobName, ObjectNode job) {
        // A multipart body written by hand with the boundary "b": one part named file, holding the
        // job's JSON as produced by ObjectNode.toString.
        return rest("POST", "/job/config/" + jobName, "multipart/form-data; boundary=b",
                "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"job.json\"\r\n\r\n" + job + "\r\n--b--\r\n");
    }

    /**
     * Starts a second member of the cluster in a child JVM, with this member's configuration on
     * rest.api.port + 1 and prometheus.port + 1; its output goes to second-member.log.
     */
    public static Process startSecondMember(String... args) throws Exception {
        // Cloned so that the port changes leave this member's configuration untouched. For
        // example, ports 8282 and 9121 become 8283 and 9122 in the child.
        Properties second = (Properties) ConnectTestSupport.config.clone();
        second.setProperty("rest.api.port", String.valueOf(Integer.parseInt(second.getProperty("rest.api.port")) + 1));
        second.setProperty("prometheus.port", String.valueOf(Integer.parseInt(second.getProperty("prometheus.port")) + 1));
        Path path = Files.createTempFile("jobmanager", ".properties");
        try (FileWriter writer = new FileWriter(path.toFile())) {
            second.store(writer, null);
        }
        // Runs the same java binary and classpath as this JVM, with the child's own properties
        // file. The extra arguments are passed on to main.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-DJOB_MANAGER_CONFIG_PATH=" + path, RedisConnectInstance.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Path.of("second-member.log").toFile()).start();
    }
}
