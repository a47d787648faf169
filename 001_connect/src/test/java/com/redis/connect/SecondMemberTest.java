/*
 * Tests a leader handover between two members. The test loads a configuration with a 2 s lease and
 * 1 s election attempts, starts the child member first and waits until it holds the lease. It then
 * starts this JVM's member, checks that each member can read the other's configuration, and stops
 * the child so that this member must take the lease within 30 s.
 */
package com.redis.connect;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.restUrl;
import static com.redis.connect.RedisConnectInstanceTest.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A second member, started by main in a child JVM from the same configuration with
 * -Dserver.port, is elected first; this JVM's member joins and takes the lease once it stops.
 */
class SecondMemberTest {

    static Process other;

    @AfterAll
    static void stop() {
        // Forced, because the test itself only sends the child a normal destroy.
        other.destroyForcibly();
    }

    @Test
    void secondMemberJoinsAndTheLeaseGoesToTheOtherWhenTheLeaderStops() throws Exception {
        ConnectTestSupport.loadConfig(Map.of("cluster.metrics.enabled", "false", "cluster.leader.heartbeat.lease.renewal.ttl", "2000",
                "cluster.election.attempt.interval", "1000"));
        int otherPort = Integer.parseInt(ConnectTestSupport.config.getProperty("rest.api.port")) + 1;
        other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.port=" + otherPort, "-DJOB_MANAGER_CONFIG_PATH=" + System.getProperty("JOB_MANAGER_CONFIG_PATH"),
                RedisConnectInstance.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String id = ManagementFactory.getRuntimeMXBean().getName();
        // The child's member id keeps this JVM's host part after '@' and swaps in the child's pid;
        // for example "1234@host" becomes "5678@host" for a child with pid 5678.
        String otherId = other.pid() + id.substring(id.indexOf('@'));
        ConnectTestSupport.await(60000, () -> otherId.equals(ConnectTestSupport.redis.get("{connect}:cluster:leader:heartbeat")));

        // Started directly rather than through startMember, since loadConfig has already set
        // config and startMember would then start nothing.
        RedisConnectInstance.main(new String[0]);
        assertTrue(call("GET", restUrl("/cluster/member/config/" + otherId)).body().contains("\"restAPIPort\" : " + otherPort));
        assertTrue(call("GET", "http://127.0.0.1:" + otherPort + "/connect/api/v1/cluster/member/config/" + id).body().contains("\"clusterMemberId\" : \"" + id + "\""));

        // A normal destroy stops the child's lease renewals, so once the 2000 ms lease expires
        // this member can win an election.
        other.destroy();
        ConnectTestSupport.await(30000, () -> call("GET", restUrl("/cluster/leader")).body().equals("\"" + id + "\"\n"));
    }
}
