// Part of the stand-in backend server (see StandInServer): the Mail endpoints the app calls
// (service.example: mobile home, aliases, alias options, mailboxes and their verification,
// notifications). The token exchange at auth.example is AccountBackend's; its access tokens are the
// bearer tokens here. In-memory state, one account per sign-in subject; alias and inbox writes need
// the Pro plan AccountBackend answers for the subject.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MailBackend {
    /** The domain aliases are made on. */
    static final String ALIAS_DOMAIN = "alias.example";
    /** Aliases a page of /api/v2/aliases holds. */
    static final int ALIAS_PAGE_SIZE = 20;
    /** Days a deleted alias is kept before it goes for good. */
    static final int RETENTION_DAYS = 30;
    /** Wrong codes a mailbox accepts before it asks for a new code. */
    static final int MAX_CODE_ATTEMPTS = 5;

    private static final Pattern PREFIX = Pattern.compile("[a-z0-9._-]{1,40}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] WORDS = {"amber", "brook", "cedar", "delta", "ember", "fjord", "grove", "harbor"};
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The state of the running server (replaced at each start). */
    private static volatile State state = new State();

    private MailBackend() {
    }

    static void register(HttpServer server) {
        state = new State();
        server.createContext("/api/mail/mobile-home", ex -> handle(ex, MailBackend::mobileHome));
        server.createContext("/api/v2/aliases", ex -> handle(ex, MailBackend::listAliases));
        server.createContext("/api/aliases/", ex -> handle(ex, MailBackend::alias));
        server.createContext("/api/alias/random/new", ex -> handle(ex, MailBackend::randomAlias));
        server.createContext("/api/v3/alias/custom/new", ex -> handle(ex, MailBackend::customAlias));
        server.createContext("/api/v5/alias/options", ex -> handle(ex, MailBackend::aliasOptions));
        server.createContext("/api/v2/mailboxes", ex -> handle(ex, MailBackend::listMailboxes));
        server.createContext("/api/mailboxes", ex -> handle(ex, MailBackend::mailboxes));
        server.createContext("/api/notifications", ex -> handle(ex, MailBackend::notifications));
    }

    // ==================== what tests use (the mail that reaches the server from outside) ====================

    /** The verification code last mailed to this inbox address, or null. */
    public static String issuedCode(String mailboxEmail) {
        State s = state;
        synchronized (s) {
            for (Account account : s.accounts.values()) {
                for (Mailbox mailbox : account.mailboxes) {
                    if (mailbox.email.equalsIgnoreCase(mailboxEmail)) {
                        return mailbox.code;
                    }
                }
            }
            return null;
        }
    }

    /**
     * A mail from outside reaches an alias: an enabled alias forwards it to its inbox (a recent
     * message and a notification that opens it), a disabled one blocks it. Returns the message
     * uid, 0 when blocked, -1 for an unknown address.
     */
    public static long deliver(String aliasEmail, String fromName, String fromEmail, String subject) {
        try {
            return forward(aliasEmail, fromName, fromEmail, subject);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long forward(String aliasEmail, String fromName, String fromEmail, String subject) throws JSONException {
        State s = state;
        synchronized (s) {
            for (Account account : s.accounts.values()) {
                for (Alias alias : account.aliases) {
                    if (!alias.email.equalsIgnoreCase(aliasEmail) || alias.deleted) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    alias.latestAction = alias.enabled ? "forward" : "block";
                    alias.latestAt = now / 1000;
                    if (!alias.enabled) {
                        alias.blocks++;
                        return 0;
                    }
                    alias.forwards++;
                    Mailbox inbox = account.mailbox(alias.mailboxId);
                    JSONObject message = new JSONObject()
                            .put("id", s.nextId++)
                            .put("uid", account.nextUid)
                            .put("folder", "INBOX")
                            .put("type", "forward")
                            .put("subject", subject)
                            .put("from_name", fromName)
                            .put("from_email", fromEmail)
                            .put("alias", alias.email)
                            .put("mailbox_email", inbox == null ? "" : inbox.email)
                            .put("timestamp", now / 1000)
                            .put("seen", false);
                    account.messages.add(0, message);
                    account.notify(s, subject, "From " + fromName + " <" + fromEmail + "> to " + alias.email,
                            "mail_received", "OPEN_MESSAGE", new JSONObject()
                                    .put("folder", "INBOX")
                                    .put("uid", account.nextUid)
                                    .put("subject", subject)
                                    .put("from_name", fromName)
                                    .put("from_email", fromEmail)
                                    .put("alias", alias.email)
                                    .put("mailbox_email", message.getString("mailbox_email")));
                    return account.nextUid++;
                }
            }
            return -1;
        }
    }

    /** The service posts a notice to the account of this email (e.g. a notice with a link). */
    public static long notify(String accountEmail, String title, String body, String actionType, JSONObject target) {
        State s = state;
        synchronized (s) {
            Account account = s.account(AccountBackend.subOf(accountEmail));
            return account.notify(s, title, body, "notice", actionType, target);
        }
    }

    // ==================== home ====================

    private static void mobileHome(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null) {
            return;
        }
        boolean paid = AccountBackend.hasPaidPlan(account.sub);
        Map<String, String> q = query(ex);
        boolean includeRecent = Boolean.parseBoolean(q.getOrDefault("includeRecent", "false"));
        int recentSize = Math.max(1, Math.min(parseInt(q.get("recentSize"), 5), 20));
        State s = state;
        synchronized (s) {
            int aliasCount = 0;
            int active = 0;
            long forwards = 0;
            long replies = 0;
            long blocks = 0;
            JSONArray aliases = new JSONArray();
            for (Alias alias : account.aliases) {
                if (alias.deleted) {
                    continue;
                }
                aliasCount++;
                active += alias.enabled ? 1 : 0;
                forwards += alias.forwards;
                replies += alias.replies;
                blocks += alias.blocks;
                aliases.put(alias.toJson(account));
            }
            boolean hasRealMailbox = false;
            JSONArray mailboxes = new JSONArray();
            for (Mailbox mailbox : account.mailboxes) {
                mailboxes.put(mailbox.toJson());
                hasRealMailbox |= mailbox.verified;
            }
            int unread = account.unread();
            JSONObject home = new JSONObject()
                    .put("mailboxes", mailboxes)
                    .put("aliases", aliases)
                    .put("stats", new JSONObject().put("nb_alias", aliasCount).put("nb_forward", forwards)
                            .put("nb_reply", replies).put("nb_block", blocks))
                    .put("alias_count", aliasCount)
                    .put("active_alias_count", active);
            if (includeRecent) {
                JSONArray recent = new JSONArray();
                for (int i = 0; i < Math.min(recentSize, account.messages.size()); i++) {
                    recent.put(account.messages.get(i));
                }
                home.put("recent_inbox", recent);
            }
            boolean firstMail = !account.messages.isEmpty();
            String nextStep = !hasRealMailbox ? "add_mailbox" : aliasCount == 0 ? "create_alias"
                    : !firstMail ? "receive_first_mail" : "";
            JSONObject body = new JSONObject()
                    .put("user", new JSONObject().put("email", AccountBackend.emailOf(account.sub)))
                    .put("home", home)
                    .put("notifications", new JSONObject().put("unread_count", unread).put("has_unread", unread > 0))
                    .put("home_state", !paid ? "readonly" : nextStep.isEmpty() ? "active" : "setup")
                    .put("readonly_reason", paid ? "" : "MAIL_RELAY_WRITE_REQUIRES_PRO")
                    .put("next_step", nextStep)
                    .put("next_step_title", nextStepText(nextStep, 0))
                    .put("next_step_body", nextStepText(nextStep, 1))
                    .put("setup_progress", new JSONObject().put("total", 3)
                            .put("completed", (hasRealMailbox ? 1 : 0) + (aliasCount > 0 ? 1 : 0) + (firstMail ? 1 : 0))
                            .put("has_real_mailbox", hasRealMailbox).put("has_alias", aliasCount > 0)
                            .put("first_mail_received", firstMail))
                    .put("recent_preview_state", new JSONObject().put("can_load", includeRecent)
                            .put("skip_reason", includeRecent ? "" : "not_requested"));
            StandInServer.send(ex, 200, body.toString());
        }
    }

    /** The title (part 0) or body (part 1) of the home's next-step card; empty when there is no step. */
    private static String nextStepText(String step, int part) {
        switch (step) {
            case "add_mailbox":
                return part == 0 ? "Add your inbox" : "Add and verify the inbox your alias mail goes to.";
            case "create_alias":
                return part == 0 ? "Create your first alias" : "Give sites an alias instead of your own address.";
            case "receive_first_mail":
                return part == 0 ? "Receive your first mail" : "Sign up somewhere with an alias; its mail arrives in your inbox.";
            default:
                return "";
        }
    }

    // ==================== aliases ====================

    private static void listAliases(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null) {
            return;
        }
        Map<String, String> q = query(ex);
        int page = Math.max(0, parseInt(q.get("page_id"), 0));
        boolean includeDeleted = Boolean.parseBoolean(q.getOrDefault("include_deleted", "false"));
        State s = state;
        synchronized (s) {
            List<Alias> listed = new ArrayList<>();
            // Newest first.
            for (int i = account.aliases.size() - 1; i >= 0; i--) {
                Alias alias = account.aliases.get(i);
                if (includeDeleted || !alias.deleted) {
                    listed.add(alias);
                }
            }
            JSONArray items = new JSONArray();
            int from = page * ALIAS_PAGE_SIZE;
            for (int i = from; i < Math.min(listed.size(), from + ALIAS_PAGE_SIZE); i++) {
                items.put(listed.get(i).toJson(account));
            }
            boolean more = listed.size() > from + ALIAS_PAGE_SIZE;
            JSONObject body = new JSONObject().put("aliases", items).put("has_more", more);
            if (more) {
                body.put("next_page", page + 1);
            }
            StandInServer.send(ex, 200, body.toString());
        }
    }

    /** /api/aliases/{id}: PATCH updates, DELETE deletes (?force=true for good); /toggle switches. */
    private static void alias(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null || !writable(ex, account)) {
            return;
        }
        Matcher m = Pattern.compile("/api/aliases/(\\d+)(/toggle)?").matcher(ex.getRequestURI().getPath());
        String method = ex.getRequestMethod();
        State s = state;
        synchronized (s) {
            Alias alias = m.matches() ? account.alias(Long.parseLong(m.group(1))) : null;
            if (alias == null) {
                StandInServer.send(ex, 404, code("NOT_FOUND"));
                return;
            }
            if (m.group(2) != null && "POST".equals(method)) {
                if (alias.deleted) {
                    StandInServer.send(ex, 409, code("ALIAS_DELETED"));
                    return;
                }
                alias.enabled = !alias.enabled;
                StandInServer.send(ex, 200, new JSONObject().put("enabled", alias.enabled).toString());
            } else if (m.group(2) == null && "PATCH".equals(method)) {
                JSONObject body = new JSONObject(StandInServer.body(ex));
                if (alias.deleted) {
                    StandInServer.send(ex, 409, code("ALIAS_DELETED"));
                    return;
                }
                if (body.has("mailbox_id")) {
                    Mailbox mailbox = account.mailbox(body.getLong("mailbox_id"));
                    if (mailbox == null || !mailbox.verified) {
                        StandInServer.send(ex, 403, code("FORBIDDEN"));
                        return;
                    }
                    alias.mailboxId = mailbox.id;
                }
                alias.name = body.optString("name", alias.name);
                alias.note = body.optString("note", alias.note);
                alias.category = body.optString("category", alias.category);
                StandInServer.send(ex, 200, alias.toJson(account).toString());
            } else if (m.group(2) == null && "DELETE".equals(method)) {
                if ("true".equals(query(ex).get("force"))) {
                    account.aliases.remove(alias);
                } else if (!alias.deleted) {
                    alias.deleted = true;
                    alias.enabled = false;
                    alias.deletedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                }
                StandInServer.send(ex, 200, "{\"deleted\":true}");
            } else {
                StandInServer.send(ex, 405, code("METHOD_NOT_ALLOWED"));
            }
        }
    }

    private static void randomAlias(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null || !post(ex) || !writable(ex, account)) {
            return;
        }
        JSONObject body = new JSONObject(orEmpty(StandInServer.body(ex)));
        State s = state;
        synchronized (s) {
            Mailbox mailbox = target(ex, account, body.has("mailbox_id") ? body.getLong("mailbox_id") : 0);
            if (mailbox == null) {
                return;
            }
            String email;
            do {
                email = WORDS[RANDOM.nextInt(WORDS.length)] + "." + (1000 + RANDOM.nextInt(9000)) + "@" + ALIAS_DOMAIN;
            } while (s.aliasTaken(email));
            Alias alias = account.add(s, email, mailbox.id);
            alias.note = body.optString("note", "");
            StandInServer.send(ex, 201, alias.toJson(account).toString());
        }
    }

    /** A custom alias: the prefix plus a suffix the options call signed for this account. */
    private static void customAlias(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null || !post(ex) || !writable(ex, account)) {
            return;
        }
        JSONObject body = new JSONObject(orEmpty(StandInServer.body(ex)));
        String prefix = body.optString("alias_prefix", "").trim().toLowerCase(Locale.ROOT);
        String signed = body.optString("signed_suffix", "");
        State s = state;
        synchronized (s) {
            if (!PREFIX.matcher(prefix).matches()) {
                StandInServer.send(ex, 400, code("INVALID_ALIAS_PREFIX"));
                return;
            }
            if (!signed.equals(account.signedSuffix())) {
                StandInServer.send(ex, 400, code("INVALID_SIGNED_SUFFIX"));
                return;
            }
            JSONArray ids = body.optJSONArray("mailbox_ids");
            Mailbox mailbox = target(ex, account, ids == null || ids.length() == 0 ? 0 : ids.getLong(0));
            if (mailbox == null) {
                return;
            }
            String email = prefix + "@" + ALIAS_DOMAIN;
            if (s.aliasTaken(email)) {
                StandInServer.send(ex, 409, code("ALIAS_ALREADY_EXISTS"));
                return;
            }
            StandInServer.send(ex, 201, account.add(s, email, mailbox.id).toJson(account).toString());
        }
    }

    private static void aliasOptions(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null) {
            return;
        }
        String hostname = query(ex).getOrDefault("hostname", "");
        String suggestion = hostname.isEmpty() ? "" : hostname.toLowerCase(Locale.ROOT).split("\\.")[0];
        State s = state;
        synchronized (s) {
            JSONObject body = new JSONObject()
                    .put("can_create", AccountBackend.hasPaidPlan(account.sub))
                    .put("prefix_suggestion", suggestion)
                    .put("suffixes", new JSONArray().put(new JSONObject()
                            .put("suffix", "@" + ALIAS_DOMAIN).put("signed_suffix", account.signedSuffix())));
            StandInServer.send(ex, 200, body.toString());
        }
    }

    /** The inbox a new alias goes to: the given one (own and verified) or the default one. */
    private static Mailbox target(HttpExchange ex, Account account, long mailboxId) throws Exception {
        Mailbox mailbox = mailboxId > 0 ? account.mailbox(mailboxId) : account.defaultMailbox();
        if (mailbox == null || !mailbox.verified) {
            StandInServer.send(ex, 403, code("FORBIDDEN"));
            return null;
        }
        return mailbox;
    }

    // ==================== mailboxes ====================

    private static void listMailboxes(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null) {
            return;
        }
        State s = state;
        synchronized (s) {
            JSONArray items = new JSONArray();
            for (Mailbox mailbox : account.mailboxes) {
                items.put(mailbox.toJson());
            }
            StandInServer.send(ex, 200, new JSONObject().put("mailboxes", items).toString());
        }
    }

    /** POST /api/mailboxes creates (and mails a code); /{id}/send-verification and /{id}/verify-code. */
    private static void mailboxes(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null || !post(ex) || !writable(ex, account)) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        JSONObject body = new JSONObject(orEmpty(StandInServer.body(ex)));
        State s = state;
        synchronized (s) {
            if ("/api/mailboxes".equals(path)) {
                String email = body.optString("email", "").trim();
                if (!EMAIL.matcher(email).matches()) {
                    StandInServer.send(ex, 400, code("INVALID_EMAIL"));
                    return;
                }
                Account owner = s.mailboxOwner(email);
                if (owner != null) {
                    // The account's own inbox still waiting for its code is a pending claim of the address.
                    boolean pending = owner == account && account.mailboxes.stream()
                            .anyMatch(mb -> mb.email.equalsIgnoreCase(email) && !mb.verified);
                    StandInServer.send(ex, 409, code(owner != account ? "MAILBOX_EMAIL_TAKEN_BY_OTHER"
                            : pending ? "MAILBOX_CLAIM_ALREADY_PENDING" : "MAILBOX_ALREADY_EXISTS"));
                    return;
                }
                Mailbox mailbox = new Mailbox(s.nextId++, email, body.optString("label", body.optString("name", "")));
                mailbox.issueCode();
                account.mailboxes.add(mailbox);
                StandInServer.send(ex, 201, new JSONObject().put("mailbox", mailbox.toJson()).toString());
                return;
            }
            Matcher m = Pattern.compile("/api/mailboxes/(\\d+)/(send-verification|verify-code)").matcher(path);
            Mailbox mailbox = m.matches() ? account.mailbox(Long.parseLong(m.group(1))) : null;
            if (mailbox == null) {
                StandInServer.send(ex, 404, code("NOT_FOUND"));
                return;
            }
            if (mailbox.verified) {
                StandInServer.send(ex, 409, code("MAILBOX_ALREADY_VERIFIED"));
                return;
            }
            if ("send-verification".equals(m.group(2))) {
                mailbox.issueCode();
                StandInServer.send(ex, 200, "{\"sent\":true}");
                return;
            }
            if (mailbox.code == null || mailbox.attempts >= MAX_CODE_ATTEMPTS) {
                StandInServer.send(ex, 429, code("VERIFICATION_TOO_MANY_ATTEMPTS"));
                return;
            }
            if (!mailbox.code.equals(body.optString("code", ""))) {
                mailbox.attempts++;
                StandInServer.send(ex, 400, code("VERIFICATION_INVALID_CODE"));
                return;
            }
            mailbox.verified = true;
            mailbox.code = null;
            if (account.defaultMailbox() == null) {
                mailbox.isDefault = true;
            }
            account.notify(s, "Inbox verified", mailbox.email + " now receives your alias mail.",
                    "mailbox_verified", "OPEN_REAL_EMAIL", new JSONObject().put("email", mailbox.email));
            StandInServer.send(ex, 200, new JSONObject().put("mailbox", mailbox.toJson()).toString());
        }
    }

    // ==================== notifications ====================

    /** GET lists (paged, newest first, filter=unread); POST /{id}/read and /read-all mark read. */
    private static void notifications(HttpExchange ex) throws Exception {
        Account account = account(ex);
        if (account == null) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        State s = state;
        synchronized (s) {
            if ("GET".equals(ex.getRequestMethod()) && "/api/notifications".equals(path)) {
                Map<String, String> q = query(ex);
                int page = Math.max(0, parseInt(q.get("page"), 0));
                int size = Math.max(1, Math.min(parseInt(q.get("page_size"), 20), 50));
                boolean unreadOnly = "unread".equals(q.get("filter"));
                List<Notice> listed = new ArrayList<>();
                for (int i = account.notices.size() - 1; i >= 0; i--) {
                    Notice notice = account.notices.get(i);
                    if (!unreadOnly || !notice.read) {
                        listed.add(notice);
                    }
                }
                JSONArray items = new JSONArray();
                for (int i = page * size; i < Math.min(listed.size(), (page + 1) * size); i++) {
                    items.put(listed.get(i).toJson());
                }
                boolean more = listed.size() > (page + 1) * size;
                StandInServer.send(ex, 200, new JSONObject().put("notifications", items).put("page", page)
                        .put("page_size", size).put("next_page", page + 1).put("has_more", more)
                        .put("unread_count", account.unread()).toString());
                return;
            }
            if (!post(ex)) {
                return;
            }
            if ("/api/notifications/read-all".equals(path)) {
                int marked = 0;
                for (Notice notice : account.notices) {
                    marked += notice.read ? 0 : 1;
                    notice.read = true;
                }
                StandInServer.send(ex, 200, new JSONObject().put("marked", marked).put("unread_count", 0)
                        .put("has_unread", false).toString());
                return;
            }
            Matcher m = Pattern.compile("/api/notifications/(\\d+)/read").matcher(path);
            Notice notice = m.matches() ? account.notice(Long.parseLong(m.group(1))) : null;
            if (notice == null) {
                StandInServer.send(ex, 404, code("NOT_FOUND"));
                return;
            }
            notice.read = true;
            int unread = account.unread();
            StandInServer.send(ex, 200, new JSONObject().put("unread_count", unread).put("has_unread", unread > 0).toString());
        }
    }

    // ==================== state ====================

    static final class State {
        final Map<String, Account> accounts = new HashMap<>();
        long nextId = 1;

        /** The account of a subject, made at its first call with the sign-in email as its default inbox. */
        Account account(String sub) {
            Account account = accounts.get(sub);
            if (account == null) {
                account = new Account(sub);
                String email = AccountBackend.emailOf(sub);
                if (email != null && mailboxOwner(email) == null) {
                    Mailbox mailbox = new Mailbox(nextId++, email, "");
                    mailbox.verified = true;
                    mailbox.isDefault = true;
                    account.mailboxes.add(mailbox);
                }
                accounts.put(sub, account);
            }
            return account;
        }

        boolean aliasTaken(String email) {
            for (Account account : accounts.values()) {
                for (Alias alias : account.aliases) {
                    if (alias.email.equalsIgnoreCase(email)) {
                        return true;
                    }
                }
            }
            return false;
        }

        Account mailboxOwner(String email) {
            for (Account account : accounts.values()) {
                for (Mailbox mailbox : account.mailboxes) {
                    if (mailbox.email.equalsIgnoreCase(email)) {
                        return account;
                    }
                }
            }
            return null;
        }
    }

    static final class Account {
        final String sub;
        /** The secret that signs this account's alias suffix. */
        final String suffixKey = Long.toHexString(RANDOM.nextLong());
        final List<Mailbox> mailboxes = new ArrayList<>();
        final List<Alias> aliases = new ArrayList<>();
        final List<Notice> notices = new ArrayList<>();
        /** Forwarded messages, newest first. */
        final List<JSONObject> messages = new ArrayList<>();
        long nextUid = 1;

        Account(String sub) {
            this.sub = sub;
        }

        String signedSuffix() {
            return "@" + ALIAS_DOMAIN + "." + Integer.toHexString((sub + suffixKey).hashCode());
        }

        Alias add(State s, String email, long mailboxId) {
            Alias alias = new Alias(s.nextId++, email, mailboxId);
            aliases.add(alias);
            return alias;
        }

        Alias alias(long id) {
            for (Alias alias : aliases) {
                if (alias.id == id) {
                    return alias;
                }
            }
            return null;
        }

        Mailbox mailbox(long id) {
            for (Mailbox mailbox : mailboxes) {
                if (mailbox.id == id) {
                    return mailbox;
                }
            }
            return null;
        }

        Mailbox defaultMailbox() {
            for (Mailbox mailbox : mailboxes) {
                if (mailbox.isDefault) {
                    return mailbox;
                }
            }
            return null;
        }

        Notice notice(long id) {
            for (Notice notice : notices) {
                if (notice.id == id) {
                    return notice;
                }
            }
            return null;
        }

        int unread() {
            int count = 0;
            for (Notice notice : notices) {
                count += notice.read ? 0 : 1;
            }
            return count;
        }

        long notify(State s, String title, String body, String type, String actionType, JSONObject target) {
            Notice notice = new Notice(s.nextId++, title, body, type, actionType, target);
            notices.add(notice);
            return notice.id;
        }
    }

    static final class Alias {
        final long id;
        final String email;
        final long createdAt = System.currentTimeMillis() / 1000;
        long mailboxId;
        String name = "";
        String note = "";
        String category = "";
        boolean enabled = true;
        boolean deleted;
        Instant deletedAt;
        int forwards;
        int replies;
        int blocks;
        String latestAction;
        long latestAt;

        Alias(long id, String email, long mailboxId) {
            this.id = id;
            this.email = email;
            this.mailboxId = mailboxId;
        }

        JSONObject toJson(Account account) throws JSONException {
            Mailbox mailbox = account.mailbox(mailboxId);
            JSONObject json = new JSONObject()
                    .put("id", id).put("email", email).put("name", name).put("note", note)
                    .put("category", category).put("enabled", enabled).put("creation_timestamp", createdAt)
                    .put("soft_deleted", deleted).put("pending_delete", deleted)
                    .put("retention_days", RETENTION_DAYS)
                    .put("nb_forward", forwards).put("nb_reply", replies).put("nb_block", blocks)
                    .put("mailbox", mailbox == null ? JSONObject.NULL
                            : new JSONObject().put("id", mailbox.id).put("email", mailbox.email));
            if (deleted) {
                json.put("deleted_at", deletedAt.toString())
                        .put("scheduled_delete_at", deletedAt.plus(RETENTION_DAYS, ChronoUnit.DAYS).toString());
            }
            if (latestAction != null) {
                json.put("latest_activity", new JSONObject().put("action", latestAction).put("timestamp", latestAt));
            }
            return json;
        }
    }

    static final class Mailbox {
        final long id;
        final String email;
        final String label;
        boolean verified;
        boolean isDefault;
        /** The code last mailed, null once verified. */
        String code;
        int attempts;

        Mailbox(long id, String email, String label) {
            this.id = id;
            this.email = email;
            this.label = label;
        }

        /** Mails a new six-digit code; the one before stops working. */
        void issueCode() {
            String before = code;
            do {
                code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
            } while (code.equals(before));
            attempts = 0;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("email", email).put("label", label)
                    .put("verified", verified).put("default", isDefault);
        }
    }

    static final class Notice {
        final long id;
        final String title;
        final String body;
        final String type;
        final String actionType;
        final JSONObject target;
        final long createdAt = System.currentTimeMillis();
        boolean read;

        Notice(long id, String title, String body, String type, String actionType, JSONObject target) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.type = type;
            this.actionType = actionType;
            this.target = target;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("title", title).put("body", body).put("type", type)
                    .put("action_type", actionType == null ? "" : actionType)
                    .put("action_target", target == null ? new JSONObject() : target)
                    .put("created_at", createdAt).put("read", read);
        }
    }

    // ==================== helpers ====================

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void handle(HttpExchange ex, Handler handler) {
        try {
            handler.handle(ex);
        } catch (Exception e) {
            try {
                StandInServer.send(ex, 400, code("BAD_REQUEST"));
            } catch (Exception ignored) {
                // The answer was already under way.
            }
        } finally {
            ex.close();
        }
    }

    /** The account of the request's bearer token; null (after a 401 answer) without one. */
    private static Account account(HttpExchange ex) throws Exception {
        String sub = AccountBackend.userOf(ex);
        if (sub == null) {
            StandInServer.send(ex, 401, code("UNAUTHORIZED"));
            return null;
        }
        State s = state;
        synchronized (s) {
            return s.account(sub);
        }
    }

    /** Alias and inbox writes need a Pro plan (AccountBackend's); a FREE account gets 403 MAIL_RELAY_WRITE_REQUIRES_PRO. */
    private static boolean writable(HttpExchange ex, Account account) throws Exception {
        if (AccountBackend.hasPaidPlan(account.sub)) {
            return true;
        }
        StandInServer.send(ex, 403, code("MAIL_RELAY_WRITE_REQUIRES_PRO"));
        return false;
    }

    private static boolean post(HttpExchange ex) throws Exception {
        if ("POST".equals(ex.getRequestMethod())) {
            return true;
        }
        StandInServer.send(ex, 405, code("METHOD_NOT_ALLOWED"));
        return false;
    }

    private static String code(String code) {
        return "{\"code\":" + JSONObject.quote(code) + "}";
    }

    private static String orEmpty(String body) {
        return body == null || body.trim().isEmpty() ? "{}" : body;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(java.net.URLDecoder.decode(key, java.nio.charset.StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8));
        }
        return map;
    }
}
