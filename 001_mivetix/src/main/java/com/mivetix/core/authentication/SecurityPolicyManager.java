/*
 * Applies password rules, per-key lockout after repeated failures and a fixed per-minute rate
 * limit, all kept in concurrent maps keyed by caller-chosen strings. recordAttempt counts failures
 * and sets a lockout deadline once the threshold is reached. isLockedOut checks that deadline and,
 * once it has passed, clears both the deadline and the count. checkRateLimit keeps a separate
 * window and counter per key, and riskScore combines attempt count and lockout into a figure from
 * 0 to 100.
 */
package com.mivetix.core.authentication;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SecurityPolicyManager {

    private static final Logger log = LoggerFactory.getLogger(SecurityPolicyManager.class);

    private int minPasswordLength = 8;
    private boolean requireSpecial = true;
    private boolean requireNumber = true;
    /**
     * By default five failures lock a key for 300,000 ms, which is five minutes.
     */
    private int lockoutThreshold = 5;
    private long lockoutDurationMs = 300_000;

    private final ConcurrentHashMap<String, AtomicInteger> attemptCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> lockoutUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicInteger> rateLimitCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> rateLimitWindows = new ConcurrentHashMap<>();

    public void setPasswordPolicy(int minLength, boolean requireSpecial, boolean requireNumber) {
        this.minPasswordLength = minLength;
        this.requireSpecial = requireSpecial;
        this.requireNumber = requireNumber;
        log.debug("Password policy updated: minLength={}, requireSpecial={}, requireNumber={}",
                minLength, requireSpecial, requireNumber);
    }

    public record PasswordValidation(boolean valid, List<String> errors) {}

    /**
     * Runs every check and collects all failures instead of stopping at the first. With the
     * defaults, "abc" gets three errors (length, special, number) and "abcdefg1!" passes.
     */
    public PasswordValidation validatePassword(String password) {
        if (password == null) {
            return new PasswordValidation(false, List.of("Password cannot be null"));
        }
        List<String> errors = new ArrayList<>();
        if (password.length() < minPasswordLength) {
            errors.add("Password must be at least " + minPasswordLength + " characters");
        }
        // matches must cover the whole string, so the leading and trailing .* let the special
        // character sit anywhere.
        if (requireSpecial && !password.matches(".*[!@#$%^&*(),.?\":{}|<>].*")) {
            errors.add("Password must contain a special character");
        }
        if (requireNumber && !password.matches(".*\\d.*")) {
            errors.add("Password must contain a number");
        }
        return new PasswordValidation(errors.isEmpty(), errors);
    }

    public boolean checkRateLimit(String key) {
        if (key == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long windowStart = rateLimitWindows.get(key);
        // A new one-minute window starts when none exists or the current one has passed
        if (windowStart == null || (now - windowStart) > 60_000) {
            // The counter is put first, so a caller that sees the new window finds its counter.
            rateLimitCounts.put(key, new AtomicInteger(0));
            rateLimitWindows.put(key, now);
            return true;
        }
        // Every later call in the window is counted, refused ones included, so refusals free no
        // room until the window rolls over.
        int count = rateLimitCounts.get(key).incrementAndGet();
        // The call that opens a window passes without counting, so the next ten calls reach 1 to
        // 10 and pass, and the twelfth gets 11 and is refused: eleven calls per minute. The window
        // test is strictly greater than 60,000, so a call exactly one minute after the window
        // opened still falls in it.
        if (count > 10) {
            log.warn("Rate limit exceeded for key: {}", key);
            return false;
        }
        return true;
    }

    public void recordAttempt(String key) {
        if (key == null) {
            return;
        }
        // The increment and the read below are separate steps, so under concurrent failures the
        // value read can already include another thread's increment.
        attemptCounts.computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();
        int attempts = attemptCounts.get(key).get();
        // Every failure at or past the threshold sets a fresh deadline, so failing while locked
        // extends the lockout to a full duration from now.
        if (attempts >= lockoutThreshold) {
            lockoutUntil.put(key, new AtomicLong(System.currentTimeMillis() + lockoutDurationMs));
            log.warn("Account locked out for key: {}", key);
        }
    }

    public boolean isLockedOut(String key) {
        if (key == null) {
            return false;
        }
        AtomicLong until = lockoutUntil.get(key);
        if (until == null) {
            return false;
        }
        // An expired lockout is cleared here on the next check rather than by a timer, and the
        // attempt count is reset with it so the key starts again from zero.
        if (System.currentTimeMillis() >= until.get()) {
            lockoutUntil.remove(key);
            attemptCounts.remove(key);
            return false;
        }
        return true;
    }

    public void setLockoutThreshold(int attempts, long durationMs) {
        this.lockoutThreshold = attempts;
        this.lockoutDurationMs = durationMs;
        log.debug("Lockout threshold set: {} attempts in {}ms", attempts, durationMs);
    }

    public int riskScore(String sessionId) {
        if (sessionId == null) {
            // A null session gets the maximum score.
            return 100;
        }
        // The count is read before isLockedOut, which may clear an expired lockout and its count,
        // so an expired key still scores on its old attempts. For example, 5 attempts after expiry
        // give 50, 3 attempts unlocked give 30, and 5 attempts while locked give 50 + 50 = 100.
        AtomicInteger attempts = attemptCounts.get(sessionId);
        int attemptCount = attempts != null ? attempts.get() : 0;
        boolean locked = isLockedOut(sessionId);
        int score = 0;
        if (locked) {
            score += 50;
        }
        score += Math.min(attemptCount * 10, 50);
        return Math.min(score, 100);
    }
}
