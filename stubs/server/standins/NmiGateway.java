// Stand-in for NMI's Direct Post API (https://secure.networkmerchants.com/api/transact.php),
// which the app's nmi and verifi gateways use. Merchants and their passwords come from
// gateway.properties. Answers, in plain name=value text: response 1 approved, 2 declined, 3 error.
//
// Decline rule: a sale or authorization is declined when the card number ends in 0002, or when
// the card's expiration has passed. A card number that fails the Luhn check is an error, and so
// is a capture, refund or void of a transaction id that this stand-in did not issue.
package standins;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NmiGateway {

    static final Pattern TRACK_1 = Pattern.compile("^%?B(\\d{12,19})\\^[^^]*\\^(\\d{2})(\\d{2})");
    static final Pattern TRACK_2 = Pattern.compile("^;?(\\d{12,19})=(\\d{2})(\\d{2})");

    static final class Transaction {
        String type;
        BigDecimal amount;
        BigDecimal refunded = BigDecimal.ZERO;
        boolean voided;
    }

    final Properties _merchants = new Properties();
    final Map<String, Transaction> _transactions = new ConcurrentHashMap<>();
    final AtomicLong _nextId = new AtomicLong(System.currentTimeMillis() / 1000 * 10);

    NmiGateway(String merchantsFile) throws IOException {
        try (FileInputStream in = new FileInputStream(merchantsFile)) {
            _merchants.load(in);
        }
    }

    boolean knows(String username, String password) {
        return username != null && password != null && password.equals(_merchants.getProperty(username));
    }

    synchronized String transact(Map<String, String> form) {
        Map<String, String> reply = new LinkedHashMap<>();
        String type = form.getOrDefault("type", "sale");
        reply.put("type", type);
        reply.put("orderid", form.getOrDefault("orderid", ""));
        if (!knows(form.get("username"), form.get("password"))) {
            return answer(reply, "3", "Authentication Failed", "300", null);
        }
        switch (type) {
            case "sale":
            case "auth":
                return charge(form, type, reply);
            case "capture":
            case "refund":
            case "void":
                return followUp(form, type, reply);
            default:
                return answer(reply, "3", "Invalid Transaction Type", "300", null);
        }
    }

    String charge(Map<String, String> form, String type, Map<String, String> reply) {
        String number = form.get("ccnumber");
        String expiration = form.get("ccexp");
        Matcher track = form.containsKey("track_1") ? TRACK_1.matcher(form.get("track_1")) : TRACK_2.matcher(form.getOrDefault("track_2", ""));
        if (track.find()) {
            number = track.group(1);
            expiration = track.group(3) + track.group(2);
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(form.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            return answer(reply, "3", "Invalid amount", "300", null);
        }
        if (number == null || !luhn(number)) {
            return answer(reply, "3", "Invalid Credit Card Number", "300", null);
        }
        if (expiration == null || !expiration.matches("(0[1-9]|1[0-2])\\d{2}")) {
            return answer(reply, "3", "Invalid Credit Card Expiration", "300", null);
        }
        String id = String.valueOf(_nextId.incrementAndGet());
        reply.put("avsresponse", empty(form.get("zip")) ? "" : empty(form.get("address1")) ? "Z" : "Y");
        reply.put("cvvresponse", empty(form.get("cvv")) ? "P" : "M");
        YearMonth expires = YearMonth.of(2000 + Integer.parseInt(expiration.substring(2)), Integer.parseInt(expiration.substring(0, 2)));
        if (number.endsWith("0002")) {
            return answer(reply, "2", "DECLINE", "200", id);
        }
        if (expires.isBefore(YearMonth.now())) {
            return answer(reply, "2", "Expired Card", "223", id);
        }
        Transaction transaction = new Transaction();
        transaction.type = type;
        transaction.amount = amount;
        _transactions.put(id, transaction);
        reply.put("authcode", String.format("%06d", Long.parseLong(id) % 1000000));
        return answer(reply, "1", "SUCCESS", "100", id);
    }

    String followUp(Map<String, String> form, String type, Map<String, String> reply) {
        String id = form.get("transactionid");
        Transaction original = id == null ? null : _transactions.get(id);
        if (original == null) {
            return answer(reply, "3", "Transaction not found REFID:" + id, "300", null);
        }
        if (original.voided) {
            return answer(reply, "3", "Transaction already voided", "300", null);
        }
        if (type.equals("void")) {
            original.voided = true;
            return answer(reply, "1", "Transaction Void Successful", "100", id);
        }
        BigDecimal amount;
        try {
            amount = empty(form.get("amount")) ? original.amount.subtract(original.refunded) : new BigDecimal(form.get("amount"));
        } catch (NumberFormatException e) {
            return answer(reply, "3", "Invalid amount", "300", null);
        }
        if (type.equals("refund")) {
            if (amount.signum() <= 0 || original.refunded.add(amount).compareTo(original.amount) > 0) {
                return answer(reply, "3", "Refund amount may not exceed the transaction balance", "300", null);
            }
            original.refunded = original.refunded.add(amount);
        } else if (!original.type.equals("auth") || amount.compareTo(original.amount) > 0) {
            return answer(reply, "3", "Only an authorization can be captured, up to its amount", "300", null);
        } else {
            original.type = "sale";
            original.amount = amount;
        }
        Transaction followUp = new Transaction();
        followUp.type = type;
        followUp.amount = amount;
        String newId = String.valueOf(_nextId.incrementAndGet());
        _transactions.put(newId, followUp);
        return answer(reply, "1", "SUCCESS", "100", newId);
    }

    static String answer(Map<String, String> reply, String response, String text, String code, String id) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("response", response);
        out.put("responsetext", text);
        out.put("authcode", reply.getOrDefault("authcode", ""));
        out.put("transactionid", id == null ? "" : id);
        out.put("avsresponse", reply.getOrDefault("avsresponse", ""));
        out.put("cvvresponse", reply.getOrDefault("cvvresponse", ""));
        out.put("orderid", reply.get("orderid"));
        out.put("type", reply.get("type"));
        out.put("response_code", code);
        // NMI answers name=value pairs with the values as they are, spaces included.
        StringBuilder raw = new StringBuilder();
        out.forEach((name, value) -> raw.append(raw.length() == 0 ? "" : "&").append(name).append('=').append(value == null ? "" : value));
        return raw.toString();
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }
}
