package com.lanmeto.stubs;

import com.sun.net.httpserver.Headers;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the learner sign-in service at https://auth.example (a Supabase-style auth server
 * with the learner-account functions) that LearnerAuthClient calls. A plain stand-in: accounts are
 * kept in memory, the codes it would mail are printed (and kept for lastCode), every profile's
 * access state is "active", and device registration returns a delivery token for the
 * lesson-delivery address. Its access answers never open the course: offline permits come only
 * from the licence server.
 */
public final class SignInStandIn extends StandIn {
    static final String DELIVERY_API = "https://lesson-delivery.example/functions/v1/lesson-delivery";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Account> SESSIONS = new ConcurrentHashMap<>();
    /** The device tokens issued, with their accounts: the other stand-ins know devices by them. */
    static final Map<String, String> DEVICES = new ConcurrentHashMap<>();

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        final String access = "active";
        final Map<String, String> codes = new ConcurrentHashMap<>();
        final Map<String, Long> mailed = new ConcurrentHashMap<>();
        volatile String password;
        volatile String lastCode;
        volatile boolean confirmed;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /** The last code mailed to this address, as printed. */
    public static String lastCode(String email) {
        Account account = ACCOUNTS.get(email);
        return account == null ? null : account.lastCode;
    }

    @Override
    Reply answer(String route, String body, Headers headers) {
        String email = field(body, "email");
        Account account = ACCOUNTS.get(email);
        Account signedIn = SESSIONS.get(bearer(headers));
        return switch (route) {
            case "GET /functions/v1/learner-account/capabilities" -> new Reply(200, object("emailFlowsEnabled", true).json());
            case "POST /auth/v1/token" -> account == null || !account.password.equals(field(body, "password"))
                ? failure(400, "invalid_credentials", "Invalid login credentials")
                : account.confirmed ? session(account) : failure(400, "email_not_confirmed", "Email not confirmed");
            case "POST /auth/v1/signup" -> {
                if (account != null && account.confirmed) yield user(UUID.randomUUID().toString(), email, array());
                if (account == null) ACCOUNTS.put(email, account = new Account(email, field(body, "password")));
                Reply limited = mail(account, "signup");
                yield limited != null ? limited : user(account.id, email, array(object("provider", "email")));
            }
            case "POST /auth/v1/resend" -> account == null || account.confirmed ? done() : mailed(account, "signup");
            case "POST /auth/v1/recover" -> account == null ? done() : mailed(account, "recovery");
            case "POST /auth/v1/verify" -> {
                String type = field(body, "type");
                if (account == null || !field(body, "token").equals(account.codes.get(type))) {
                    yield failure(403, "otp_expired", "Token has expired or is invalid");
                }
                account.codes.remove(type);
                account.confirmed = true;
                yield session(account);
            }
            case "PUT /auth/v1/user" -> {
                if (signedIn == null) yield failure(401, "session_not_found", "Session not found");
                signedIn.password = field(body, "password");
                yield user(signedIn.id, signedIn.email, array(object("provider", "email")));
            }
            case "GET /functions/v1/learner-account/me" -> signedIn == null ? failure(401, "session_not_found", "Session not found")
                : new Reply(200, object("user", object("id", signedIn.id, "email", signedIn.email), "access", object("state", signedIn.access)).json());
            case "POST /functions/v1/learner-account/device" -> signedIn == null ? failure(401, "session_not_found", "Session not found")
                : new Reply(200, device(signedIn).json());
            case "POST /auth/v1/logout" -> {
                SESSIONS.remove(bearer(headers));
                yield new Reply(204, "");
            }
            default -> failure(404, "not_found", route);
        };
    }

    /** The account, when this delivery token was issued for it: the other stand-ins know devices by it. */
    static String deviceUser(Headers headers, String account) {
        String token = headers.getFirst("X-Aprende-Device");
        return token != null && account.equals(DEVICES.get(token)) ? account : null;
    }

    /** The account of a signed-in session, or null (the course website's sign-in uses it). */
    static String sessionUser(String accessToken) {
        Account account = SESSIONS.get(accessToken);
        return account == null ? null : account.id;
    }

    /** A device registration for a signed-in session's account, as the course website hands it on. */
    static Raw deviceFor(String accessToken) {
        return device(SESSIONS.get(accessToken));
    }

    /** Registers a device: a new delivery token for the lesson-delivery address. */
    private static Raw device(Account account) {
        String token = HexFormat.of().formatHex(bytes(32));
        DEVICES.put(token, account.id);
        return object(
            "access", object("state", account.access),
            "token", token,
            "apiUrl", DELIVERY_API,
            "expiresAt", Instant.now().plus(Duration.ofDays(30)).toString());
    }

    /** Prints a new code of this type for the account; at most one mail a minute per type. */
    private static Reply mail(Account account, String type) {
        long now = System.currentTimeMillis();
        Long last = account.mailed.get(type);
        if (last != null && now - last < 60_000) {
            String wait = String.valueOf((60_000 - (now - last) + 999) / 1000);
            return new Reply(429, object("error_code", "over_email_send_rate_limit", "msg", "Wait " + wait + " s").json(), Map.of("Retry-After", wait));
        }
        account.mailed.put(type, now);
        String code = String.valueOf(100_000 + RANDOM.nextInt(900_000));
        account.codes.put(type, code);
        account.lastCode = code;
        System.out.println("auth.example: " + type + " code for " + account.email + ": " + code);
        return null;
    }

    private static Reply mailed(Account account, String type) {
        Reply limited = mail(account, type);
        return limited != null ? limited : done();
    }

    private static Reply done() {
        return new Reply(200, "{}");
    }

    private static Reply session(Account account) {
        String token = "stub." + HexFormat.of().formatHex(bytes(24));
        SESSIONS.put(token, account);
        return new Reply(200, object(
            "access_token", token,
            "token_type", "bearer",
            "user", object("id", account.id, "email", account.email)).json());
    }

    private static Reply user(String id, String email, Raw identities) {
        return new Reply(200, object("id", id, "email", email, "identities", identities).json());
    }

    private static Reply failure(int status, String code, String message) {
        return new Reply(status, object("code", status, "error_code", code, "msg", message).json());
    }

    private static byte[] bytes(int count) {
        byte[] out = new byte[count];
        RANDOM.nextBytes(out);
        return out;
    }
}
