package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the payment switch, which can't be had: answers each posted transaction with a
 * reply computed from it. A request with a PAN and a PIN block is approved ("00"); one without is
 * declined with its description. pan, stan and amount come from the request, and each reply gets
 * the next reference number.
 */
public class SwitchStandIn extends HttpStandIn {
    private final AtomicLong reference = new AtomicLong(System.currentTimeMillis() % 1000000L * 1000000L);

    public SwitchStandIn() throws IOException {
        super();
    }

    @Override
    protected JsonObject answer(String path, JsonObject request) {
        JsonObject reply = new JsonObject();
        String pan = text(request, "cardPan");
        if (pan.isEmpty()) {
            reply.addProperty("respCode", "14");
            reply.addProperty("respDescription", "INVALID CARD NUMBER");
        } else if (text(request, "pinBlock").isEmpty()) {
            reply.addProperty("respCode", "55");
            reply.addProperty("respDescription", "INCORRECT PIN");
        } else {
            reply.addProperty("respCode", "00");
            reply.addProperty("respDescription", "APPROVED");
        }
        reply.addProperty("pan", pan);
        reply.addProperty("stan", text(request, "stan"));
        reply.addProperty("amount", text(request, "amountAuthorized"));
        reply.addProperty("refference_nr", String.format("%012d", reference.incrementAndGet()));
        return reply;
    }
}
