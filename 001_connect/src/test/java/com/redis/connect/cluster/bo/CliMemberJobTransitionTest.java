/*
 * Tests a job started from a CLI-only member, with a second member in a child JVM claiming it. The
 * child must be registered before the start transition is sent, and the claim then has to name the
 * child's process id as owner. The child is destroyed and awaited whatever the outcome.
 */
package com.redis.connect.cluster.bo;

import com.redis.connect.ConnectTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.redis.connect.JobRestSupport.job;
import static com.redis.connect.JobRestSupport.rest;
import static com.redis.connect.ConnectTestSupport.await;
import static com.redis.connect.JobRestSupport.saveConfig;
import static com.redis.connect.JobRestSupport.startSecondMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A CLI-only member (no OTEL counters, claims nothing) starts a job that another member claims.
 */
class CliMemberJobTransitionTest {

    @Test
    void startOnACliMemberSucceedsAndTheOtherMemberClaimsTheJob() throws Exception {
        ConnectTestSupport.startMember(Map.of("job.claim.attempt.interval", "1000"), "CLI");
        Process claimingMember = startSecondMember();
        try {
            assertEquals("SUCCESS\n", saveConfig("clijob", job("clijob")).body());
            // Waits for the child's member config key, whose name begins with its pid followed by
            // '@'.
            await(30000, () -> ConnectTestSupport.redis.keys("{connect}:cluster:member:config:" + claimingMember.pid() + "@*").size() == 1);
            assertTrue(rest("POST", "/job/transition/start/clijob/STREAM").body().startsWith("SUCCESS - Transition has been scheduled"));
            // The claim's owner id begins with the child's pid, so the job ran on the child rather
            // than on this member.
            await(10000, () -> rest("GET", "/job/claim/clijob").body().contains("\"jobOwner\" : \"" + claimingMember.pid() + "@"));
        } finally {
            claimingMember.destroy();
            // Waits for the child to exit, so its ports are released before other tests run.
            claimingMember.waitFor();
        }
    }
}
