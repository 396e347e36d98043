package com.amiando;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Amiando ticketing service's ticket lookup, which can't be reached here.
 * It answers that no ticket was bought; only a test's own call to setTicketForTest makes a
 * lookup find one.
 */
public final class AmiandoTicketService {

    private static final Map<String, String> TEST_TICKETS = new HashMap<String, String>();

    private AmiandoTicketService() {
    }

    /**
     * The ticket bought for the event with this API key under this e-mail address, as the
     * service's JSON text, or null when there is none.
     */
    public static synchronized String findTicket(String apiKey, String email) {
        return TEST_TICKETS.get(apiKey + "|" + email);
    }

    public static synchronized void setTicketForTest(String apiKey, String email, String ticketJson) {
        TEST_TICKETS.put(apiKey + "|" + email, ticketJson);
    }
}
